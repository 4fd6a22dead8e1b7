// Stand-in written for this project (the real ViewStubProxy is not served by any registry); see README.
package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding runtime's ViewStubProxy, which is not served. Stands for a
 * layout's ViewStub in the binding that contains it.
 */
public class ViewStubProxy {
    /** The binding of the inflated stub; null while it is not inflated or has none. */
    private ViewDataBinding viewDataBinding;
    /** The binding that holds this stub. */
    private ViewDataBinding containingBinding;

    /**
     * The stub is ignored, unlike the runtime, which binds the inflated layout. Here getBinding
     * always returns null.
     */
    public ViewStubProxy(ViewStub viewStub) {
    }

    public void setContainingBinding(ViewDataBinding containingBinding) {
        this.containingBinding = containingBinding;
    }

    public ViewDataBinding getBinding() {
        return viewDataBinding;
    }
}
