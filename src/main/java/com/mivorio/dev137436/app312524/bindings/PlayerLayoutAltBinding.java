/*
 * Holds direct references to the views of an inflated player screen: a drawer root around a
 * coordinator, a background image, banner and ad containers, and two view stubs. The constructor
 * has mapBindings collect ten views into an array by index, casts each into its public field,
 * wraps both stubs in proxies linked back to this binding, then marks the binding dirty and
 * requests a rebind. executeBindings clears that mark and forwards to the bindings of whichever
 * stubs already have one. dirtyFlags is the only mutable state and is read and written under this
 * object's lock.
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

public final class PlayerLayoutAltBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Has eight entries, for indices 2 to 9; indices 0 and 1 have no entry here.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    /**
     * Holds 1 while a rebind is pending and 0 once executeBindings() has run.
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

    public PlayerLayoutAltBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // This -1 never survives construction, since invalidateAll() runs last and sets the flags
        // to 1. hasPendingBindings() therefore reports work pending until executeBindings() clears
        // them.
        this.dirtyFlags = -1;
        // The size 10 covers indices 0 through 9, the highest being contentAdLayout at 9.
        Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        // setContainingBinding links the proxy to this binding, and executeBindings() later reads
        // each proxy's getBinding().
        this.appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        this.appBarStub.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdStaticContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // Returns false for every id.
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object value) {
        // Accepts any variable id and value, stores nothing, and reports true.
        return true;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // The flag is cleared before the stub bindings run, so an invalidateAll() that happens
            // during that work sets it back to 1 instead of being erased afterwards.
            this.dirtyFlags = 0;
        }
        // A stub is passed to executeBindingsOn(...) only when it holds a binding. Otherwise it is
        // skipped.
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
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero value counts as pending, including the constructor's -1.
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }
}
