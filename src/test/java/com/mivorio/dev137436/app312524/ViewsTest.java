/*
 * Robolectric tests for two view concerns. The first checks that AspectRatioImageView in fitHeight
 * mode derives its measured height from the drawable's aspect ratio plus vertical padding. The
 * second checks that both player layout bindings hold the very view objects found by id under each
 * inflated layout. Every view is built against the shared themed context, and both layouts go
 * through the same inflate and assertViews helpers.
 */
package com.mivorio.dev137436.app312524;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app312524.bindings.PlayerLayoutAltBinding;
import com.mivorio.dev137436.app312524.bindings.PlayerLayoutBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Views and bindings: AspectRatioImageView sizing and the player layout bindings. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Built once per test instance, so every view and layout inflated here reads its theme
     * attributes from AppTheme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void aspectRatioImageViewFitsItsHeightToTheDrawable() {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "fitHeight").build());
        view.setPadding(0, 5, 0, 5);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // Traced: an exact width of 300 over a 200x100 drawable gives a height of 300 * 100 / 200
        // = 150. Adding 5 px of top padding and 5 px of bottom padding gives 160, which is well
        // under the 1000 AT_MOST limit.
        assertEquals(150 + 10, view.getMeasuredHeight());
    }

    @Test
    public void playerBindingsHoldTheirLayoutsViews() {
        ViewGroup root = inflate(R.layout.player_layout);
        // No binding component is passed, so the check rests only on the views the binding finds
        // under root.
        PlayerLayoutBinding binding = new PlayerLayoutBinding(null, root);
        assertSame(root, binding.drawerLayout);
        // The coordinator is expected as the drawer's first child, so reordering the layout's
        // children breaks this check.
        assertSame(root.getChildAt(0), binding.coordinatorLayout);
        assertViews(root, binding.backgroundImage, binding.bannerScrimStart, binding.bannerScrim, binding.bannerDivider,
                binding.bannerAdStaticContainer, binding.contentAdLayout);

        ViewGroup altRoot = inflate(R.layout.player_layout_alt);
        PlayerLayoutAltBinding alt = new PlayerLayoutAltBinding(null, altRoot);
        assertSame(altRoot, alt.drawerLayout);
        assertSame(altRoot.getChildAt(0), alt.coordinatorLayout);
        assertViews(altRoot, alt.backgroundImage, alt.bannerScrimStart, alt.bannerScrim, alt.bannerDivider,
                alt.bannerAdStaticContainer, alt.contentAdLayout);
    }

    private ViewGroup inflate(int layout) {
        return (ViewGroup) LayoutInflater.from(context).inflate(layout, null);
    }

    /**
     * Each argument is compared by identity with the view that the matching id finds under root. A
     * binding that built or copied its own views would therefore fail, even if they looked alike.
     */
    private static void assertViews(View root, View background, View scrimStart, View scrim, View divider, View banner, View ads) {
        assertSame(root.findViewById(R.id.background_image), background);
        assertSame(root.findViewById(R.id.bannerScrimStart), scrimStart);
        assertSame(root.findViewById(R.id.bannerScrim), scrim);
        assertSame(root.findViewById(R.id.bannerDivider), divider);
        assertSame(root.findViewById(R.id.bannerAdStaticContainer), banner);
        assertSame(root.findViewById(R.id.contentAdLayout), ads);
    }
}
