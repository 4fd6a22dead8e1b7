// Stand-in written for this project (the real f is not served by any registry); see README.
package android.databinding;

/**
 * Stand-in for the data-binding runtime's DataBindingComponent (obfuscated name kept, as the
 * bindings call it), which is not served. The app's bindings use no binding adapters, so it is empty.
 */
public interface f {
}
