// Stand-in written for this project (the real ViewDataBinding is not served by any registry); see README.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding, which is not served. It has the
 * members the generated bindings call and maps the views as the runtime does: a view tagged "layout/<name>_<n>" or "binding_<n>" goes to slot n, any
 * other view whose id is in viewsWithIds goes to that id's slot.
 */
public abstract class ViewDataBinding {
    /** The layouts included with a binding; the app's layouts have none. */
    public static class IncludedLayouts {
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

    /**
     * The constructor ignores all its arguments, unlike the runtime's, which keeps the root and
     * binding component and sets up listeners for the observed fields.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
    }

    /** The views under root in an array of numBindings slots. */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        // The includes argument and the binding component are ignored here, so included layouts
        // get no binding of their own, unlike the runtime.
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

    /** Marks the root view with this binding. */
    protected void setRootTag(View root) {
        // The binding is set as the view's plain tag. The runtime instead stores it under its own
        // tag id on current Android versions, which leaves the plain tag free.
        root.setTag(this);
    }

    /** Runs the pending bindings on the main thread soon, once. */
    protected void requestRebind() {
        synchronized (this) {
            if (this.pendingRebind) {
                return;
            }
            this.pendingRebind = true;
        }
        this.handler.post(this.rebind);
    }

    /** Runs another binding's pending bindings now. */
    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executePendingBindings();
    }

    private void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /** Whether a change of an observed field needs a rebind. */
    public abstract boolean onFieldChange(int localFieldId, int fieldId);

    /** Whether the variable id belongs to this binding. */
    public abstract boolean setVariable(int variableId, Object value);

    /** Writes the bound values into the views. */
    public abstract void executeBindings();

    /** Marks every binding dirty and requests a rebind. */
    public abstract void invalidateAll();

    /** Whether any binding is dirty. */
    public abstract boolean hasPendingBindings();
}
