/*
 * Shows a dialog built from a given layout, in which chosen child views act as buttons. create()
 * sets the layout, the click actions and a hook on a new instance. onCreateView inflates the
 * layout, wires each action's view to close the dialog and run its code, then calls the hook.
 * onDismiss passes the close on to an optional listener. These fields live only in memory, so they
 * must be set before the dialog is shown.
 */
package app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import app.log.Logger
import p.niska.core.R

class ActionDialogFragment : DialogFragment() {
    /**
     * 0 means no layout was given, which onCreateView treats as a recreated dialog.
     */
    var layoutId = 0
    var dismissListener: DialogInterface.OnDismissListener? = null
    var actions: Array<out Action> = arrayOf()
    /**
     * Runs once, after the clicks are wired, with the inflated view and this fragment.
     */
    var postAction: (View, ActionDialogFragment) -> Unit = { _, _ -> }

    companion object {
        fun create(
            id: Int,
            postAction: (View, ActionDialogFragment) -> Unit,
            vararg actions: Action
        ) =
            ActionDialogFragment().apply {
                this.actions = actions
                this.layoutId = id
                this.postAction = postAction
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built in onCreateDialog, so it is called here.
        setStyle(STYLE_NO_TITLE, R.style.NiskaDialogThemeCompact)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A transparent window lets only the inflated layout's own background show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Recreated by the system (rotation, a restored process), the dialog has lost the layout and
        // actions that create() gave it, so it closes.
        if (layoutId == 0) {
            dismissAllowingStateLoss()
            return null
        }
        val view = inflater.inflate(layoutId, container, false)
        view ?: return null

        // each action closes the dialog and then runs with the inflated view
        actions.forEach {
            val actionView = view.findViewById<View>(it.id)
            Logger.logLines("showTorchOffAlert", "showTorchOffAlert " + actionView)
            // An action whose id is not found in the layout gets no listener and is skipped.
            actionView?.setOnClickListener { _ ->
                dismiss()
                it.action(view, it.id)
            }

        }

        postAction(view, this)
        return view
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every close, including clicks on action views and the close of a recreated
        // dialog.
        dismissListener?.onDismiss(dialog)

    }

    /**
     * Pairs a child view id with the code run on its click; the id is passed back, so one lambda
     * can serve several views.
     */
    data class Action(val id: Int, val action: (View, Int) -> Unit)
}
