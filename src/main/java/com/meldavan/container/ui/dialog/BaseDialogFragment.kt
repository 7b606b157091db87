/*
 * Base for data-bound dialogs. onCreateView inflates the given layout into binding, onViewCreated
 * then calls the subclass's init, and onStart sizes and places the dialog window using the
 * subclass's width, height and gravity. Subclasses may use binding only from init onward, because
 * it is set in onCreateView.
 */
package com.meldavan.container.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment<B : ViewDataBinding>(private val layoutId: Int) : DialogFragment() {
    protected lateinit var binding: B

    abstract fun getDialogWidth(): Int

    abstract fun getDialogHeight(): Int

    abstract fun getDialogGravity(): Int

    abstract fun init()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment attaches the returned view itself.
        binding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment is not shown as a dialog, and then no sizing happens.
        dialog?.window?.apply {
            setLayout(getDialogWidth(), getDialogHeight())
            setGravity(getDialogGravity())
        }
    }
}
