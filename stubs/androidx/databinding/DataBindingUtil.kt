// Stand-in for the androidx.databinding runtime (not served): inflates a layout and binds it through
// <package>.databinding.<LayoutName>Binding.bind(View).
package androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val view = inflater.inflate(layoutId, parent, attachToParent)
        val resources = inflater.context.resources
        // A layout with no binding class throws here, whereas the library returns null.
        val name = resources.getResourceEntryName(layoutId).split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }
        val bindingClass = Class.forName("${resources.getResourcePackageName(layoutId)}.databinding.${name}Binding")
        return bindingClass.getMethod("bind", View::class.java).invoke(null, view) as T
    }
}
