// Stand-in for androidx.viewbinding, which is not served: what the colour picker's generated
// binding classes implement and call.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}

object ViewBindings {
    @JvmStatic
    fun findChildViewById(rootView: View, id: Int): View? = rootView.findViewById(id)
}
