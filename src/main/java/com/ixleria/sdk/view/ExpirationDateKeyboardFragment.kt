/*
 * Shows a bottom-anchored month and year grid picker for a card expiration date and reports each
 * choice to an ExpirationDateRenderer. The renderer and customContext must be assigned before the
 * fragment is created, and the two adapters only exist after onViewCreated. The fragment reads the
 * renderer's current value to preselect items. Picking a month or year writes it to the renderer
 * and greys out combinations already in the past: earlier months of the current year, or the
 * current year for a month already gone. Once the renderer reports completion, the dialog closes
 * and focus moves on.
 */
package com.ixleria.sdk.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.ixleria.sdk.R
import com.ixleria.sdk.databinding.PaymentSdkExpirationDateKeyboardBinding
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.setSafeOnClickListener

import java.util.Calendar

/*
 * Twelve zero-padded month labels; list position plus one equals the month number.
 */
internal val MONTHS: List<String> = listOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")

internal class ExpirationDateKeyboardFragment : DialogFragment() {

    internal lateinit var customContext: Context
    internal var renderer: ExpirationDateRenderer? = null
    private var paymentSdkExpirationDateKeyboardBinding: PaymentSdkExpirationDateKeyboardBinding? = null
    private val binding: PaymentSdkExpirationDateKeyboardBinding get() = paymentSdkExpirationDateKeyboardBinding!!
    /**
     * Captured once when the fragment is built, so year grid position 0 is always this year and
     * position p is currentYear + p.
     */
    private val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Holds year grid position 0, the current year, to be disabled when the chosen month has
     * already passed this year.
     */
    private val yearToDisable = mutableListOf(0)
    /**
     * Calendar.MONTH is zero-based, so in March this is 2 and months at positions 0 and 1
     * (January, February) end up in monthsToDisable.
     */
    private val currentMonth = Calendar.getInstance().get(Calendar.MONTH)
    private val monthsToDisable = mutableListOf<Int>()

    /**
     * The range 0..supportedYearsCount is inclusive, so the grid offers 31 years: currentYear
     * through currentYear + 30.
     */
    private val supportedYearsCount = 30

    companion object {
        const val TAG = "ExpirationDateKeyboardFragment"
    }

    /**
     * ACTION_OUTSIDE only reaches this dialog because FLAG_WATCH_OUTSIDE_TOUCH is added in
     * onViewCreated. Returning false leaves the event unconsumed.
     */
    class ExpirationDateDialog(
        customContext: Context,
        themeResId: Int,
        private val renderer: ExpirationDateRenderer
    ) : Dialog(customContext, themeResId) {

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                renderer.closeWhenClickOutside()
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A fragment the system re-creates has no renderer; onViewCreated then removes it. Passing
        // null to super discards any saved state, which matches onSaveInstanceState saving nothing.
        renderer?.let { GraphicUtil.closeSoftKeyboard(it.view) }
        super.onCreate(null)
        setStyle(STYLE_NORMAL, R.style.PaymentSdkFullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        super.onCreateView(inflater, container, savedInstanceState)
        paymentSdkExpirationDateKeyboardBinding = PaymentSdkExpirationDateKeyboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        paymentSdkExpirationDateKeyboardBinding = null
    }

    /**
     * An IllegalStateException from the fragment transaction, such as after the host has saved its
     * state, is swallowed.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
            // Ignored: the dialog is simply not shown
        }
    }

    /**
     * The theme used here is the full-screen style set by setStyle in onCreate.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return renderer?.let { ExpirationDateDialog(requireActivity(), theme, it) } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Keeps the renderer's visibility flag in step when the user cancels, for example with the
        // back key.
        renderer!!.isShown = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Deliberately does not call super: no state is saved
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a dialog or renderer there is nothing to lay out, so the fragment removes itself
        // without requiring a state save.
        if (dialog == null || renderer == null) {
            dismissAllowingStateLoss()
            return
        }

        dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog!!.window?.setGravity(Gravity.BOTTOM)
        val height = customContext.resources.getDimension(R.dimen.payment_sdk_expiration_date_keyboard_height)
        // This replaces the earlier wrap-content height with the fixed keyboard height from
        // resources; the bottom gravity set above still applies.
        dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
        dialog!!.window?.attributes?.windowAnimations = R.style.PaymentSdkExpirationDateKeyboardAnimations
        // Not touch-modal, so touches outside the keyboard go to the windows behind it instead of
        // being blocked.
        dialog!!.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        dialog!!.window?.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

        monthAdapter = ExpirationDateItemAdapter(customContext, MONTHS, onMonthClickListener, getString(R.string.payment_sdk_content_desc_expirationDateMonth))
        binding.expirationMonthGridView.adapter = monthAdapter
        // The list is filled only here, after the month adapter exists. disableMonthsIfNeeded
        // hands this same list to the month adapter.
        for (index in 0..<currentMonth) monthsToDisable.add(index)

        val years = ArrayList<String>()
        for (index in 0..supportedYearsCount) {
            years.add((currentYear + index).toString())
        }
        yearAdapter = ExpirationDateItemAdapter(customContext, years, onYearClickListener, getString(R.string.payment_sdk_content_desc_expirationDateYear))
        binding.expirationYearGridView.adapter = yearAdapter
        initSelectedValues()
    }

    /**
     * Grid positions are zero-based, so position 4 sets month 5. The call also decides whether the
     * current year must be greyed out.
     */
    private val onMonthClickListener = OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
        renderer!!.setMonth(position + 1)
        disableYearIfNeeded(position)
        checkAndChangeFocus()
    }

    /**
     * Position 2 sets currentYear + 2. Position 0 (this year) greys out the months already past.
     */
    private val onYearClickListener = OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
        renderer!!.setYear(currentYear + position)
        disableMonthsIfNeeded(position)
        checkAndChangeFocus()
    }

    /**
     * Expects "month/year" with a full four-digit year. For example "05/" + (currentYear + 2)
     * selects month position 4 and year position 2. A value without '/' selects nothing, and a
     * blank half is skipped.
     */
    private fun initSelectedValues() {
        val currentValue = renderer!!.value
        if (currentValue.contains('/')) {
            val dateValues = currentValue.split("/")
            val month = dateValues[0]
            val year = dateValues[1]
            if (month.isNotBlank()) {
                monthAdapter.setSelected(month.toInt() - 1)
                disableYearIfNeeded(month.toInt() - 1)
            }

            if (year.isNotBlank()) {
                yearAdapter.setSelected(year.toInt() - currentYear)
                disableMonthsIfNeeded(year.toInt() - currentYear)
            }
        }
    }

    /**
     * If the chosen month lies before the current month, only this year is invalid, so year
     * position 0 is disabled; otherwise all years are enabled again.
     */
    private fun disableYearIfNeeded(monthPosition: Int) {
        if (monthsToDisable.contains(monthPosition)) {
            yearAdapter.setDisabled(yearToDisable)
        } else {
            yearAdapter.setDisabled(ArrayList())
        }
    }

    /**
     * Only the current year (position 0) restricts months; any later year re-enables all twelve.
     */
    private fun disableMonthsIfNeeded(yearPosition: Int) {
        if (yearPosition == 0) {
            monthAdapter.setDisabled(monthsToDisable)
        } else {
            monthAdapter.setDisabled(ArrayList())
        }
    }

    /**
     * isShown is cleared before dismiss so the renderer does not treat the closing dialog as still
     * open when focus moves to the next view.
     */
    private fun checkAndChangeFocus() {
        if (renderer!!.isCompleted()) {
            renderer!!.isShown = false
            dismiss()
            renderer!!.focusNextView()
        }
    }

    /**
     * Assigned in onViewCreated; the click listeners and initSelectedValues would throw if reached
     * before that.
     */
    private lateinit var monthAdapter: ExpirationDateItemAdapter
    private lateinit var yearAdapter: ExpirationDateItemAdapter

    /**
     * Adapter for one grid that tracks a single highlighted position and a set of greyed-out
     * positions, and forwards item taps to the given listener.
     */
    class ExpirationDateItemAdapter(
        private val customContext: Context,
        objects: List<String>,
        private val onClickListener: OnItemClickListener,
        private val contentDescription: String
    ) : ArrayAdapter<String>(customContext, R.layout.payment_sdk_expiration_date_keyboard_item, objects) {

        /**
         * -1 means no item is highlighted.
         */
        private var mSelectedPosition = -1
        private val mSelectedItemBackground: ShapeDrawable
        private var mDisabledPositions: MutableList<Int> = ArrayList()

        /**
         * Builds one rounded highlight shape shared by every selected cell. It is tinted with the
         * theme's PaymentSDK_PrimaryColor when that attribute resolves, and otherwise with the
         * SDK's primary colour resource.
         */
        init {
            val radius = GraphicUtil.getDimension(customContext, R.dimen.payment_sdk_expiration_date_item_selected_background_radius)
            val radii = FloatArray(8) { radius.toFloat() }
            val selectedItemBackground = ShapeDrawable(
                RoundRectShape(radii, null, null)
            )
            val typedValue = TypedValue()
            selectedItemBackground.setColorFilter(
                if (customContext.theme.resolveAttribute(
                        R.attr.PaymentSDK_PrimaryColor,
                        typedValue,
                        true
                    )
                )
                    typedValue.data
                else
                    ContextCompat.getColor(customContext, R.color.payment_sdk_PrimaryColor),
                PorterDuff.Mode.SRC_ATOP
            )
            mSelectedItemBackground = selectedItemBackground
        }

        internal fun setSelected(position: Int) {
            this.mSelectedPosition = position
            notifyDataSetChanged()
        }

        /**
         * Keeps a reference to the passed list rather than a copy, so later changes to that list
         * show on the next redraw.
         */
        internal fun setDisabled(disabledPositions: MutableList<Int>) {
            this.mDisabledPositions = disabledPositions
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent) as TextView
            // Views are recycled through convertView, so the enabled state is reset before being
            // decided again for this position.
            view.isEnabled = true
            // Each cell is read out as the grid label followed by its text, for example the month
            // label then "05".
            view.contentDescription = contentDescription + " " + view.text
            // A selected item is always drawn highlighted, even if its position is also in the
            // disabled list.
            if (mSelectedPosition == position) {
                view.background = mSelectedItemBackground
            } else {
                view.setBackgroundResource(android.R.color.transparent)
                if (mDisabledPositions.contains(position)) {
                    view.isEnabled = false
                    view.setTextColor(
                        ContextCompat.getColor(customContext, R.color.payment_sdk_expiration_date_keyboard_disable_text)
                    )
                } else {
                    view.setTextColor(
                        ContextCompat.getColor(customContext, R.color.payment_sdk_expiration_date_keyboard_title_text)
                    )
                }
            }
            // The tap updates the highlight locally before notifying the fragment's listener,
            // which receives a null parent and the position as the id.
            view.setSafeOnClickListener {
                this.mSelectedPosition = position
                notifyDataSetChanged()
                if (isHapticFeedbackEnabled) it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                onClickListener.onItemClick(null, it, position, position.toLong())
            }
            return view
        }

        /**
         * Re-read from system settings on every tap; a missing setting counts as off.
         */
        private val isHapticFeedbackEnabled: Boolean
            get() {
                return Settings.System.getInt(
                    customContext.contentResolver,
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    0
                ) != 0
            }
    }
}
