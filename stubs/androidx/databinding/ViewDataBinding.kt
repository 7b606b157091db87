// Stand-in for the androidx.databinding runtime (not served): a binding holds its layout's root view.
package androidx.databinding

import android.view.View

/**
 * Holds only the root, whereas the library's class also schedules and runs pending bindings.
 */
abstract class ViewDataBinding(val root: View)
