/*
 * Builds the installment choices for a payment form list field and reports each selection over
 * EventBus. Every field value is a colon-separated string, and getItemWithLabel turns it into a
 * displayed label: either its own label segment or a string resource whose name constructResName
 * picks. When the field has a "DYNAMIC" value and a bin is given, the choices come from the count
 * returned by BinOptionsFileManager instead of from the field values. initAdapter sets
 * currentStatus, and the init block then reads it to lock the list on the single-payment entry.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.InstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.WithInstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.WithoutInstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractListRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.BinOptionsFileManager
import com.ixleria.sdk.util.CurrencyUtil
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.SdkLogger
import java.util.Locale
import org.greenrobot.eventbus.EventBus

internal class InstallmentsRenderer(val context: Context, binder: Binder, field: Field,
                                    val currency: String, private val bin: String)
    : AbstractListRenderer(context, binder, field) {

    companion object {

        const val VALUE_SEPARATOR = ":"
    }

    private enum class Status {
        NORMAL,
        NO_INSTALLMENT
    }

    /**
     * Becomes NO_INSTALLMENT only when the dynamic lookup returns a count of zero or less.
     */
    private var currentStatus: Status = Status.NORMAL

    override fun initAdapter(): ArrayAdapter<Item> {
        val values = field.values
        // Dynamic generation needs both a "DYNAMIC" entry and a non-empty bin; otherwise the field
        // values are labelled as given.
        val hasDynamicOptions = values.firstOrNull { it.key == "DYNAMIC" } != null
        if (hasDynamicOptions && bin.isNotEmpty()) {
            val numberOfInstallments = BinOptionsFileManager.getCuotasForBin(view.context, bin)
            if (numberOfInstallments > 0) {
                val installmentsWithLabel = mutableListOf<Item>()
                installmentsWithLabel.add(Item("-1", context.getString(R.string.payment_sdk_single_payment)))
                for (i in 1..numberOfInstallments) {
                    // Generated values look like "3:::", with no percentage, charge type or label,
                    // so they always fall to the simple singular or plural resource.
                    val item = Item(i.toString(), "$i$VALUE_SEPARATOR${VALUE_SEPARATOR}${VALUE_SEPARATOR}${VALUE_SEPARATOR}")
                    val itemWithLabel = getItemWithLabel(item)
                    if (itemWithLabel != null) installmentsWithLabel.add(itemWithLabel)
                }
                adapter = InstallmentItemAdapter(view.context, installmentsWithLabel)
                currentStatus = Status.NORMAL
            } else {
                // A zero or negative count leaves only the single-payment entry.
                adapter = InstallmentItemAdapter(view.context,
                        mutableListOf(Item("-1", context.getString(R.string.payment_sdk_single_payment))))
                currentStatus = Status.NO_INSTALLMENT
            }
        } else {
            adapter = InstallmentItemAdapter(view.context, getItemsWithLabel(values))
        }
        return adapter
    }

    override fun getContentDescription() = view.context.getString(R.string.payment_sdk_content_desc_installments)

    private fun getItemsWithLabel(values: List<Item>): MutableList<Item> {
        val installmentsWithLabel = mutableListOf<Item>()
        values.forEach { item -> getItemWithLabel(item)?.let { installmentsWithLabel.add(it) } }
        return installmentsWithLabel
    }

    private fun getItemWithLabel(item: Item): Item? {
        try {
            val key = item.key
            val value = item.value

            // The split yields at most six segments. A value with fewer than four segments makes
            // an index below throw, and the catch then drops the item.
            val splitValue = value.split(VALUE_SEPARATOR, ignoreCase = true, limit = 6)

            val numberCuotas = toInt(splitValue[0]) //Numero de cuotas
            val pct = toFloat(splitValue[1])
            val tipoCobro = toInt(splitValue[2]) //Tipo de cargo
            var label = splitValue[3] //Texto a desplegar como cuota

            // For example, a count of 3 with charge type 1 gives
            // payment_sdk_field_installments_with_int_plural. A missing count is treated as
            // plural, and an unknown type leaves the suffix empty.
            val resName = constructResName(numberCuotas, tipoCobro)
            val resourceId = context.resources.getIdentifier(resName, "string", context.packageName)

            // The "-1" key always shows the single-payment text, whatever its own label segment
            // says.
            if (key == "-1") return Item("-1", context.getString(R.string.payment_sdk_single_payment))
            if (label.isNotBlank()) return Item(key, label)
            if (resourceId != 0) {
                // The resource arguments are the count, the currency code and the percentage. The
                // percentage is truncated to a whole number and formatted as a currency amount, or
                // passed as null when it did not parse.
                label = context.getString(resourceId, numberCuotas, currency,
                        pct?.let { CurrencyUtil.formatCurrencyAmount(it.toLong(), currency, Locale.getDefault()) })
                return Item(key, label)
            } else {
                SdkLogger.warning("$resName doesn't exist in string resource and label is empty")
                return null
            }
        } catch (e: kotlin.Exception) {
            return null
        }
    }

    /**
     * Returns null instead of throwing, so a missing or empty segment reaches the null branch in
     * constructResName.
     */
    private fun toInt(value: String): Int? {
        return try {
            value.toInt()
        } catch (e: Exception) {
            null
        }
    }

    private fun toFloat(value: String): Float? {
        return try {
            value.toFloat()
        } catch (e: Exception) {
            null
        }
    }

    private fun constructResName(numbercuotas: Int?, tipoCobro: Int?): String {
        // Only exactly 1 is singular; null and 0 are plural.
        val plural = (numbercuotas != 1)
        val type = when (tipoCobro) {
            null -> if (plural) "simple_plural" else "simple_singular"
            0 -> if (plural) "without_int_plural" else "without_int_singular"
            1 -> if (plural) "with_int_plural" else "with_int_singular"
            2 -> if (plural) "with_cuotas_plural" else "with_cuotas_singular"
            3 -> if (plural) "with_mini_cuotas_plural" else "with_mini_cuotas_singular"
            4 -> if (plural) "with_tasa_0_plural" else "with_tasa_0_singular"
            else  -> ""
        }
        return "payment_sdk_field_installments_${type}"
    }

    override fun onSelectedItemPosition(position: Int) {
        val installmentsAdapter = adapter as InstallmentItemAdapter
        installmentsAdapter.selectedItemPosition = position
        try {
            // The brand is the fifth colon segment of the field value with the selected key. An
            // empty brand posts nothing.
            field.values.first {
                item -> item.key == adapter.getItem(position)!!.key
            }.let {
                item -> item.value.split(VALUE_SEPARATOR)[4].let {
                    brandToSend -> if (brandToSend.isNotEmpty()) { EventBus.getDefault().post(InstallmentSelectedEvent(brandToSend)) }
                }
            }
        } catch (e: Exception) {
            // Reached when no field value has that key, when the value has fewer than five
            // segments, or when the item is null.
            EventBus.getDefault().post(InstallmentSelectedEvent("DEFAULT"))
        }
        // Keys compare as strings. "-1" sorts below "0", so it selects without installments, while
        // "1" and "12" sort above it.
        if ((position >= 0 && position < adapter.count) && (adapter.getItem(position)?.key!! > "0")) EventBus.getDefault().post(WithInstallmentSelectedEvent())
        else EventBus.getDefault().post(WithoutInstallmentSelectedEvent())
    }

    init {
        initRenderer()
        setId()

        // An empty list is hidden, and the binder gets "1" so the form still has a value.
        if (adapter.count == 0) {
            view.visibility = View.GONE
            binder.bind("1")
        }

        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The right margin reserves the help button's enlarged touch area.
            setMargins(0, 0, GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area), 0)
        }
        view.requestLayout()

        // With no installments, the binder gets "-1", the single-payment entry is shown, and the
        // user cannot change it.
        if (currentStatus == Status.NO_INSTALLMENT) {
            binder.bind("-1")
            setSelection(0)
            view.isEnabled = false
            view.isFocusable = false
        }
    }
}
