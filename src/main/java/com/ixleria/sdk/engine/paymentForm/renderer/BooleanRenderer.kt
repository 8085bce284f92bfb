/*
 * Renders a boolean form field as a label followed by a switch, and keeps the field's bound value
 * as the string "true" or "false". Construction seeds the switch from the binder or from the field
 * default, and every toggle after that writes back through the binder. cleanOnError puts the
 * switch back to the field default.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil

internal class BooleanRenderer(internal val context: Context, binder: Binder, field: Field) : AbstractRenderer(context, binder, field) {

    override val view: LinearLayout = LinearLayout(context)
    private val inputView = Switch(context)
    private var checkByDefault: Boolean? = null

    override fun getView(): LinearLayout {
        return view
    }

    override fun setId() {
        // The id is looked up by name from the field name, and getIdentifier yields 0 when no such
        // id resource exists.
        val resId = context.getResources().getIdentifier("payment_sdk_field_" + field.name, "id", context.getPackageName())
        if (inputView.getId() != resId) {
            inputView.setId(resId)
        }
    }

    /**
     * A switch has no error state, so errors are ignored and getError always reports none.
     */
    override fun setError(error: CharSequence?) {

    }

    override fun getError(): CharSequence? {
        return null
    }

    override fun cleanOnError() {
        // Does nothing when the field gives no default.
        checkByDefault?.let { inputView.isChecked = it }
    }

    init {
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        view.orientation = LinearLayout.HORIZONTAL
        view.dividerPadding = GraphicUtil.getDimension(context, R.dimen.payment_sdk_payBtn_height)

        inputView.contentDescription = getContentDescription()
        val registrationText = TextView(context)
        // Weight 1 lets the label take the free width, which pushes the switch to the right end of
        // the row.
        registrationText.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        registrationText.text = label
        TextViewCompat.setTextAppearance(registrationText, R.style.PaymentSdkBooleanLabel)

        // Any bound value other than exactly "true" or "false", such as an empty string, falls
        // back to the field default, which must be non-null here. That default is written back so
        // the binder always holds a boolean string.
        if (binder.value != "true" && binder.value != "false")  {
            inputView.isChecked = field.isChecked!!
            binder.bind(inputView.isChecked.toString())
        } else {
            inputView.isChecked = binder.value.toBoolean()
        }
        checkByDefault = field.isChecked
        // Registered after the initial state is set, so seeding the switch does not trigger a
        // bind.
        inputView.setOnCheckedChangeListener { _, isChecked ->
            binder.bind(isChecked.toString())
        }

        view.addView(registrationText)
        view.addView(inputView)

        setId()

        //increases clickable area
        view.setPadding(0, 0, GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area), 0)
    }

    override fun getContentDescription(): String {
        // The "doRegister" field gets its own accessibility description, and every other boolean
        // field shares a generic one.
        if(field.name == "doRegister")
            return view.context.getString(R.string.payment_sdk_content_desc_register)
        else
            return view.context.getString(R.string.payment_sdk_content_desc_boolean)
    }

}
