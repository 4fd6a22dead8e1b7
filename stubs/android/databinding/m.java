package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding runtime's ViewStubProxy (obfuscated names kept, as the bindings
 * call them), which is not served. Holds a layout's ViewStub for the binding that contains it.
 */
public class m {
    private final ViewStub viewStub;
    /** The binding of the inflated stub (getBinding); null while it is not inflated or has none. */
    public ViewDataBinding b;
    /** The binding that holds this stub (setContainingBinding). */
    public ViewDataBinding e;

    public m(ViewStub viewStub) {
        this.viewStub = viewStub;
    }
}
