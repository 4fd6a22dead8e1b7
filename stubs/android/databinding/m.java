// Stand-in written for this project (the real m is not served by any registry); see README.
package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding runtime's ViewStubProxy (obfuscated names kept, as the bindings
 * call them), which is not served. Stands for a layout's ViewStub in the binding that contains it.
 */
public class m {
    /** The binding of the inflated stub (getBinding); null while it is not inflated or has none. */
    public ViewDataBinding b;
    /** The binding that holds this stub (setContainingBinding). */
    public ViewDataBinding e;

    public m(ViewStub viewStub) {
    }
}
