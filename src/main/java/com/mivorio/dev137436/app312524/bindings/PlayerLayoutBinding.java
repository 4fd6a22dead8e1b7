/*
 * Binds a player screen's views to public final fields: a drawer root around a coordinator, a
 * background image, banner and ad containers, and two view stubs. Construction runs in a fixed
 * order: mapBindings fills a ten-slot array by index, each slot is cast into its field, the two
 * stubs are wrapped in proxies pointing back to this binding, the root is tagged, and
 * invalidateAll() marks the binding dirty and requests a rebind. executeBindings clears the dirty
 * mark and passes control to the bindings of whichever stubs have one. dirtyFlags is the sole
 * mutable state and is guarded by synchronizing on this.
 */
package com.mivorio.dev137436.app312524.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev137436.app312524.R;

public final class PlayerLayoutBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    /**
     * Takes only the values 1, meaning pending, and 0, meaning bound, once construction ends.
     */
    private long dirtyFlags;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;

    // Maps view ids to their index in the bound views array.
    static {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public PlayerLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // -1 lasts only during construction, because invalidateAll() at the end always sets the
        // flags to 1. A new binding therefore reports pending work from hasPendingBindings().
        this.dirtyFlags = -1;
        Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        this.appBarStub.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdStaticContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        // The drawer and coordinator sit at indices 0 and 1, which sViewsWithIds does not list;
        // their tags are set to null once they are captured.
        this.drawerLayout = (DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        // Every field is assigned before this point, so the rebind requested by invalidateAll()
        // finds the binding fully wired.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // Returns false for every field id.
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object value) {
        // Returns true for every variable id and ignores the value.
        return true;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // Clearing happens first, so a call to invalidateAll() made while the stub bindings
            // execute leaves the flag at 1.
            this.dirtyFlags = 0;
        }
        // Only stubs that hold a binding are passed on. A stub without one is skipped without error.
        if (this.appBarStub.getBinding() != null) {
            executeBindingsOn(this.appBarStub.getBinding());
        }
        if (this.musicControlsStub.getBinding() != null) {
            executeBindingsOn(this.musicControlsStub.getBinding());
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // The write happens under the lock before requestRebind(), so from here
            // hasPendingBindings() returns true until executeBindings() resets the flag to 0.
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }
}
