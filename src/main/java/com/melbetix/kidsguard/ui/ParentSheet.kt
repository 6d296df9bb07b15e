/*
 * Builds a small dialog entirely in code. The constructor puts the header, title and description
 * into one vertical white LinearLayout, and each later call to input, primary or link adds one
 * more view to that same layout, so views appear in the order of the calls. show then makes the
 * layout the dialog's content and displays it; parentSheet simply calls the constructor.
 */
package com.melbetix.kidsguard.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** 家长面板：代码搭的对话框（标题、说明、输入框、主按钮、文字链接）。 */
class ParentSheet(private val ctx: Context, header: String, title: String, desc: String) {
    /**
     * The dialog is created empty here and only gets the layout as its content in show.
     */
    private val dialog = Dialog(ctx)
    private val box = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(20), dp(24), dp(16))
        setBackgroundColor(Color.WHITE)
    }

    init {
        text(header, 13f, Color.GRAY)
        text(title, 20f, Color.BLACK).setTypeface(null, Typeface.BOLD)
        text(desc, 15f, Color.DKGRAY).setPadding(0, dp(8), 0, dp(12))
    }

    /**
     * Converts dp to pixels by the screen density and drops any fraction, e.g. 13 dp at density
     * 1.5 is 19.5, which gives 19.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * Returns the new TextView after adding it, so callers can restyle it, as the bold title, the
     * padded description and the clickable link do.
     */
    private fun text(s: String, size: Float, color: Int) = TextView(ctx).apply {
        text = s; textSize = size; setTextColor(color); box.addView(this)
    }

    /** 密码输入框。 */
    fun input(hint: String): EditText = EditText(ctx).apply {
        this.hint = hint
        // The password variation masks what is typed; the field is returned so the caller can read
        // its text when a button is pressed.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        box.addView(this)
    }

    fun primary(label: String, onClick: () -> Unit) {
        box.addView(Button(ctx).apply { text = label; setOnClickListener { onClick() } })
    }

    fun link(label: String, onClick: () -> Unit) {
        // The link is a TextView made clickable by its listener, not a Button, and is centred with
        // extra space above it.
        text(label, 15f, Color.rgb(0x1E, 0x63, 0xC8)).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(4)); setOnClickListener { onClick() }
        }
    }

    /**
     * Returns the dialog so the caller can dismiss it later.
     */
    fun show(): Dialog {
        dialog.setContentView(box)
        dialog.show()
        return dialog
    }
}

fun parentSheet(ctx: Context, header: String, title: String, desc: String) = ParentSheet(ctx, header, title, desc)
