// Stands in for Anko's dialog and toast helpers (org.jetbrains.anko), built on android.app dialogs and Toasts.
@file:Suppress("DEPRECATION")
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

class AlertDialogBuilder(ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)
    private var dialog: AlertDialog? = null
    var title: CharSequence? = null
    var message: CharSequence? = null

    fun positiveButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { d, _ -> onClicked(d) }
    }

    fun negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { d, _ -> onClicked(d) }
    }

    fun yesButton(handler: (DialogInterface) -> Unit) = positiveButton(android.R.string.yes, handler)
    fun noButton(handler: (DialogInterface) -> Unit) = negativeButton(android.R.string.no, handler)
    fun okButton(handler: (DialogInterface) -> Unit) = positiveButton(android.R.string.ok, handler)

    fun onCancelled(handler: (DialogInterface) -> Unit) {
        builder.setOnCancelListener(handler)
    }

    fun cancellable(value: Boolean) {
        builder.setCancelable(value)
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun build(): AlertDialog = builder.setTitle(title).setMessage(message).create().also { dialog = it }

    /**
     * Returns this builder so the caller keeps access to dismiss(), unlike Anko's
     * AlertBuilder.show(), which returns the shown dialog.
     */
    fun show(): AlertDialogBuilder {
        build().show()
        return this
    }
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertDialogBuilder.() -> Unit)? = null) =
    AlertDialogBuilder(this).apply {
        this.message = message
        this.title = title
        init?.invoke(this)
    }

fun Context.alert(message: Int, title: Int? = null, init: (AlertDialogBuilder.() -> Unit)? = null) =
    alert(getText(message), title?.let { getText(it) }, init)

fun Context.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title)
        .setItems(items.toTypedArray()) { _, which -> onClick(which) }
        .show()
}

fun Context.indeterminateProgressDialog(
    message: CharSequence? = null, title: CharSequence? = null, init: (ProgressDialog.() -> Unit)? = null
) = ProgressDialog(this).apply {
    isIndeterminate = true
    setMessage(message)
    setTitle(title)
    init?.invoke(this)
    show()
}

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.longToast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
