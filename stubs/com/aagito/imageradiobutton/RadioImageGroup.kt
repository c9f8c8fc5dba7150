// Small working replacement for com.aagito.imageradiobutton.RadioImageGroup, which is not served:
// a row of checkable children of which one at a time is checked.
package com.aagito.imageradiobutton

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.LinearLayout

class RadioImageGroup(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(radioGroup: View?, radioButton: View?, isChecked: Boolean, checkedId: Int)
    }

    private var listener: OnCheckedChangeListener? = null
    private var checkedId = View.NO_ID

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener { check(it.id) }
    }

    /** Checks the child [id] and unchecks the others; the listener hears a change of choice. */
    fun check(id: Int) {
        for (i in 0 until childCount) (getChildAt(i) as? Checkable)?.isChecked = getChildAt(i).id == id
        if (id == checkedId) return
        checkedId = id
        listener?.onCheckedChanged(this, findViewById(id), true, id)
    }
}
