/*
 * Builds the first installment delay dropdown and decides whether the user may change it.
 * initAdapter chooses the entries. When the field has a value keyed DYNAMIC and the BIN is
 * non-empty, the entries are delays 0 up to the limit that BinOptionsFileManager gives for that
 * BIN; otherwise they are the field's own values. initAdapter also records whether only a zero
 * delay is possible. The init block reads that status to lock or unlock the list.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractListRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.BinOptionsFileManager
import com.ixleria.sdk.util.GraphicUtil
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader

/**
 * Renderer class for the first installment delay field
 */
internal class FirstInstallmentDelayRenderer internal constructor(context: Context,
                                                                  binder: Binder,
                                                                  field: Field,
                                                                  private val currentBin: String): AbstractListRenderer(context, binder, field) {

  /**
   * DELAY_0 means the list is locked on its first entry; NORMAL means the user may choose.
   */
  private enum class Status {NORMAL, DELAY_0}

  private var currentStatus = Status.NORMAL

  init {
    initRenderer()
    setId()
    // Zeroes the left, top and bottom margins and sets the right margin to the
    // payment_sdk_help_button_increased_area dimension; requestLayout then applies the change.
    view.run { (view.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0,0, GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area),0) }
    view.requestLayout()
    // Branches on the status last written by initAdapter, so a list with a single entry starts
    // disabled.
    if(currentStatus == Status.DELAY_0) noInstallmentSelected() else anInstallmentIsSelected()
  }

  override fun initAdapter() : ArrayAdapter<Item> {
    // A value keyed DYNAMIC switches from the field's fixed values to delays derived from the BIN.
    val isDynamic = field.values.firstOrNull { it.key == "DYNAMIC"} != null
    if (isDynamic) {
      val delay = BinOptionsFileManager.getDelayForBin(view.context, currentBin)
      if (delay > -1) {
        val itemList = ArrayList<Item>()
        // The range is inclusive: a delay of 3 yields items 0, 1, 2 and 3, while a delay of 0
        // yields one item and so DELAY_0.
        for (i in 0..delay) {
          itemList.add(i, Item(i.toString(), i.toString()))
        }
        adapter = FirstInstallmentDelayItemAdapter(view.context, itemList)
        currentStatus = if (itemList.size == 1) Status.DELAY_0 else Status.NORMAL
        return adapter
      }
      else { // no delay found for the bin, or no bin yet: only a delay of 0 is offered
        val itemList = ArrayList<Item>()
        itemList.add(Item("0", "0"))
        adapter = FirstInstallmentDelayItemAdapter(view.context, itemList)
        currentStatus = Status.DELAY_0
        return adapter
      }
    }
    currentStatus = Status.NORMAL
    adapter = FirstInstallmentDelayItemAdapter(view.context, field.values)
    return adapter
  }

  fun noInstallmentSelected() {
    currentStatus = Status.DELAY_0
    view.visibility = View.VISIBLE
    // Selecting before disabling leaves the view showing the first entry, which is 0 in the
    // BIN-based lists.
    setSelection(0)
    view.isEnabled = false
    view.isFocusable = false
  }

  fun anInstallmentIsSelected() {
    // A list with one item or none is never enabled; it falls back to the locked state.
    if ((adapter as FirstInstallmentDelayItemAdapter).items.size > 1) {
      currentStatus = Status.NORMAL
      view.isEnabled = true
      view.isFocusable = true
    }
    else {
      noInstallmentSelected()
    }
  }

  /**
   * Stored in the adapter so its dropdown can highlight the chosen row.
   */
  override fun onSelectedItemPosition(position: Int) {
    (adapter as FirstInstallmentDelayItemAdapter).selectedItemPosition = position
  }

  override fun getContentDescription(): String {
    return view.context.getString(R.string.payment_sdk_content_desc_first_installments_delay)
  }

  private fun getBinOptionsFileContent(context: Context) : String {
    return try {
      // Prefers a binOptions.json in the app's internal files; use closes the reader after the
      // whole text is read.
      BufferedReader(InputStreamReader(context.openFileInput("binOptions.json"))).use { it.readText() }
    }
    catch (e: FileNotFoundException) {
      // Fall back to the bin options bundled in the assets
      context.assets.open("binOptions.json").bufferedReader().use { it.readText() }
    }

  }

}
