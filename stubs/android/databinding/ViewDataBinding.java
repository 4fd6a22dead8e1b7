// Stand-in written for this project (the real ViewDataBinding is not served by any registry); see README.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding, which is not served. It keeps the
 * obfuscated member names the generated bindings call (meanings noted on each) and maps the views
 * as the runtime does: a view tagged "layout/<name>_<n>" or "binding_<n>" goes to slot n, any
 * other view whose id is in viewsWithIds goes to that id's slot.
 */
public abstract class ViewDataBinding {
    /** IncludedLayouts: the layouts included with a binding; the app's layouts have none. */
    public static class b {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pendingRebind;
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                pendingRebind = false;
            }
            executePendingBindings();
        }
    };

    protected ViewDataBinding(f bindingComponent, View root, int localFieldCount) {
    }

    /** mapBindings: the views under root in an array of numBindings slots. */
    protected static Object[] a(f bindingComponent, View root, int numBindings, b includes,
                                SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        int index = -1;
        if (tag instanceof String && ((String) tag).startsWith("layout/")) {
            String s = (String) tag;
            index = Integer.parseInt(s.substring(s.lastIndexOf('_') + 1));
        } else if (tag instanceof String && ((String) tag).startsWith("binding_")) {
            index = Integer.parseInt(((String) tag).substring("binding_".length()));
        } else if (view.getId() != View.NO_ID && viewsWithIds != null) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    /** setRootTag: marks the root view with this binding. */
    protected void b_(View root) {
        root.setTag(this);
    }

    /** requestRebind: runs the pending bindings on the main thread soon, once. */
    protected void g() {
        synchronized (this) {
            if (this.pendingRebind) {
                return;
            }
            this.pendingRebind = true;
        }
        this.handler.post(this.rebind);
    }

    /** executeBindingsOn: runs another binding's pending bindings now. */
    protected static void a(ViewDataBinding other) {
        other.executePendingBindings();
    }

    private void executePendingBindings() {
        if (f()) {
            d();
        }
    }

    /** onFieldChange: whether a change of an observed field needs a rebind. */
    public abstract boolean a(int localFieldId, int fieldId);

    /** setVariable: whether the variable id belongs to this binding. */
    public abstract boolean a(int variableId, Object value);

    /** executeBindings: writes the bound values into the views. */
    public abstract void d();

    /** invalidateAll: marks every binding dirty and requests a rebind. */
    public abstract void e();

    /** hasPendingBindings. */
    public abstract boolean f();
}
