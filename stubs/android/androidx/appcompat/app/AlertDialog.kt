// Stand-in for androidx.appcompat's AlertDialog (no registry here serves androidx): the Builder
// calls the app makes, handed on to android.app.AlertDialog.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

open class AlertDialog protected constructor(context: Context) : android.app.AlertDialog(context) {

    class Builder(private val context: Context) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var view: View? = null
        private val buttons = ArrayList<Triple<Int, CharSequence, DialogInterface.OnClickListener?>>()

        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setMessage(message: CharSequence?) = apply { this.message = message }
        fun setView(view: View?) = apply { this.view = view }
        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(BUTTON_POSITIVE, text, listener) }
        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(BUTTON_NEGATIVE, text, listener) }

        /**
         * Unlike androidx, whose dialog uses AppCompat's own themed layout, this builds a
         * framework AlertDialog, so its buttons and views are those of android.app.AlertDialog.
         */
        fun create(): AlertDialog = AlertDialog(context).also { d ->
            title?.let { d.setTitle(it) }
            message?.let { d.setMessage(it) }
            view?.let { d.setView(it) }
            buttons.forEach { (which, text, l) -> d.setButton(which, text, l ?: DialogInterface.OnClickListener { _, _ -> }) }
        }
        fun show(): AlertDialog = create().also { it.show() }
    }
}
