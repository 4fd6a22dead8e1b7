// Stand-in written for this project (the real DataBindingComponent is not served by any registry); see README.
package android.databinding;

/**
 * Stand-in for the data-binding runtime's DataBindingComponent, which is not served. The app's
 * bindings use no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
