/*
 * Builds and drives the card-number block of the payment form: an inflated constraint layout
 * holding the number field's view, a help button, a scan/NFC choice row, a row of brand logos and
 * a brand spinner. The focus and text callbacks show or hide the scan/NFC row, and every
 * visibility change re-anchors the logo row under whichever view is showing. Brand results are
 * handled by highlightLogos, showBrandChoice and hideBrandChoice, which dim logos, fill the
 * spinner and write the chosen brand name into brandBinder. User actions leave this block as
 * EventBus posts for scan, NFC and brand selection.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.nfc.NfcAdapter
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.flexbox.FlexboxLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.BrandSelectionEvent
import com.ixleria.sdk.engine.paymentForm.event.DisplayScanEvent
import com.ixleria.sdk.engine.paymentForm.event.NfcLayoutClicked
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.HelpPopup
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.SdkLogger
import org.greenrobot.eventbus.EventBus

internal open class PanLayoutRenderer(
  val context: Context,
  panField: Field,
  panBinder: Binder,
  open val brandBinder: Binder,
  private val supportedBrandList: List<Brand>,
  testCardsFilter: List<String>,
  private val brandListForCurrentCategory: List<Brand>,
  testMode: Boolean
) {

  companion object {
    private const val TAG = "PanLayoutRenderer"
  }

  /**
   * Declared before helpPopup because Kotlin runs property initializers top to bottom and
   * helpPopup reads this renderer through getFieldRenderer(); the renderer also receives this
   * instance.
   */
  private val panRenderer: PanRenderer = PanRenderer(context, panBinder, panField, supportedBrandList, testCardsFilter, testMode, this)
  private val helpPopup = HelpPopup(context, getFieldRenderer(), R.id.payment_sdk_pan_help_button)

  // Layouts
  private lateinit var logosFlexboxLayout: FlexboxLayout

  /**
   * Root of the inflated layout; every child lookup and ConstraintSet change goes through it, so
   * methods that may run before initView guard on isInitialized.
   */
  internal lateinit var rootView: ConstraintLayout
  private lateinit var brandSpinner: Spinner
  private lateinit var brandSpinnerArrow: ImageView
  /**
   * Container of the scan and NFC choices; nullable because it comes from a findViewById lookup,
   * and every use goes through a safe call.
   */
  private var spinnerScanNfc: ConstraintLayout? = null
  private lateinit var panLayout: LinearLayout
  private lateinit var helpPopupLayout: LinearLayout

  /* Graphic rendering values */
  // Counts pan text changes; the scan/nfc spinner is hidden after 5 of them
  private var panTextChangedCount = 0

  /**
   * Set from outside; combined with nfcAdapterAvailable so the NFC choice shows only when both are
   * true.
   */
  internal var nfcEnabledByIntegrator: Boolean = false

  /**
   * Cached result of the adapter check made once in initNfcListener, reused by
   * updateNfcLayoutVisibility instead of querying the adapter again.
   */
  private var nfcAdapterAvailable: Boolean = false

  private fun getScanChoiceLayout(): LinearLayout {
    return rootView.findViewById(R.id.payment_sdk_scan_linearlayout)
  }

  private fun getNfcChoiceLayout(): LinearLayout {
    return rootView.findViewById(R.id.payment_sdk_nfc_linearlayout)
  }

  private fun isScanChoiceVisible(): Boolean {
    return getScanChoiceLayout().visibility == View.VISIBLE
  }

  private fun isNfcChoiceVisible(): Boolean {
    return getNfcChoiceLayout().visibility == View.VISIBLE
  }

  /*
    Construction
   */
  init {
    // Runs after the property initializers, so panRenderer and helpPopup already exist; the help
    // button stays hidden until a brand choice is shown.
    initView()
    hideHelpButton()
  }

  private fun initView() {
    // main container
    rootView = LayoutInflater.from(context).inflate(
      R.layout.payment_sdk_pan_main_layout,
      null
    ) as ConstraintLayout

    // panLayout
    panLayout = rootView.findViewById(R.id.payment_sdk_panLinearLayout)
    panLayout.addView(panRenderer.getView())

    // setup help button layout
    val buttonLayout = helpPopup.buildHelpButtonLayout(
      GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_margin_brand_choice))
    helpPopup.button.layoutParams = buttonLayout

    helpPopupLayout = rootView.findViewById(R.id.payment_sdk_helpPopup)
    helpPopupLayout.addView(helpPopup.button)

    // Scan/Nfc layout
    spinnerScanNfc = rootView.findViewById(R.id.payment_sdk_spinnerScanNfc)

    // scan / nfc layout: default visibility managed here
    if (panRenderer.hasFocus()) {
      showSpinnerScanNfc()
    } else {
      hideSpinnerScanNfc()
    }

    getScanChoiceLayout().setOnClickListener {
      // The row is hidden before the event is posted, so it is already gone when the scan screen
      // opens.
      hideSpinnerScanNfc()
      EventBus.getDefault().post(DisplayScanEvent())
    }

    initNfcListener();

    // no clickable elements on readOnly mode
    if (getFieldRenderer().isReadOnly()) {
      hideSpinnerScanNfc()
    }

    // logolayout
    logosFlexboxLayout = rootView.findViewById(R.id.payment_sdk_field_pan_logos_layout)
    // Logos must exist before highlightLogos, hideLogos or showLogos run, since those walk this
    // layout's children.
    addBrandLogos(logosFlexboxLayout, supportedBrandList)

    // brandSpinner
    brandSpinner = rootView.findViewById(R.id.payment_sdk_brandSpinner)
    brandSpinnerArrow = rootView.findViewById(R.id.payment_sdk_brandSpinner_arrow)
    // The arrow is a separate view, so its click is forwarded to open the spinner's dropdown.
    brandSpinnerArrow.setOnClickListener {
      brandSpinner.performClick()
    }
  }

  private fun initNfcListener() {
    // No click listener is attached without an adapter, so the NFC row does nothing on devices
    // without NFC even if it is made visible.
    if (isNfcAdapterAvailable()) {
      getNfcChoiceLayout().setOnClickListener {
        // The event is posted whether or not NFC is switched on; the row is hidden only when the
        // adapter is enabled.
        EventBus.getDefault().post(NfcLayoutClicked());
        if (isNfcAdapterEnable()) {
          hideSpinnerScanNfc()
        }
      };
      nfcAdapterAvailable = true;
    } else {
      nfcAdapterAvailable = false;
    }
  }

  private fun isNfcAdapterEnable(): Boolean {
    return NfcAdapter.getDefaultAdapter(context).isEnabled();
  }

  private fun isNfcAdapterAvailable(): Boolean {
    return NfcAdapter.getDefaultAdapter(context) != null;
  }

  internal fun hideSpinnerScanNfc() {
    spinnerScanNfc?.visibility = View.GONE
    updateScanNfcLayoutConstraint()
  }

  internal fun showSpinnerScanNfc() {
    // Read-only fields never show the row; the call falls through to hide so the logo constraint
    // is still refreshed.
    if (!getFieldRenderer().isReadOnly()) {
      spinnerScanNfc?.visibility = View.VISIBLE
      updateScanNfcLayoutConstraint()
    } else {
      hideSpinnerScanNfc()
    }
  }

  internal fun updateScanNfcLayoutConstraint() {
    if (this::rootView.isInitialized) {
      // The logo row hangs under the scan/NFC container only when that container is visible and at
      // least one of its choices is visible; otherwise it hangs directly under the number field,
      // so no empty gap is left.
      if ((isNfcChoiceVisible() || isScanChoiceVisible()) && spinnerScanNfc != null && spinnerScanNfc!!.visibility == View.VISIBLE) {
        var set = ConstraintSet()
        // Cloning copies the current constraints, so only the logo row's top link changes when the
        // set is applied.
        set.clone(rootView)
        set.connect(
          R.id.payment_sdk_field_pan_logos_layout,
          ConstraintSet.TOP,
          R.id.payment_sdk_spinnerScanNfc,
          ConstraintSet.BOTTOM,
          0)
        set.applyTo(rootView)
      } else {
        var set = ConstraintSet()
        set.clone(rootView)
        set.connect(
          R.id.payment_sdk_field_pan_logos_layout,
          ConstraintSet.TOP,
          R.id.payment_sdk_panLinearLayout,
          ConstraintSet.BOTTOM,
          0)
        set.applyTo(rootView)
      }
    }
  }

  internal fun updateNfcLayoutVisibility() {
    if (this::rootView.isInitialized) {
      // Both conditions are needed: with NFC enabled by the integrator but no adapter detected,
      // the choice stays GONE.
      if (nfcEnabledByIntegrator && nfcAdapterAvailable) {
        getNfcChoiceLayout().visibility = View.VISIBLE;
      } else {
        getNfcChoiceLayout().visibility = View.GONE;
      }
    }
  }

  /*
    Pan focus management
   */
  internal fun requestFocusOnPanRenderer() {
    panRenderer.requestFocus()
  }

  fun getFieldRenderer(): AbstractRenderer {
    return panRenderer
  }

  /*
  Logos
 */
  private fun addBrandLogos(layout: FlexboxLayout, supportedBrandList: List<Brand>) {
    // When a category list is given it replaces the supported list, then the default brand and any
    // brand using the default card drawable are dropped.
    brandFilteredForCurrentCategory(supportedBrandList)
      .filter { brand ->
        brand != Brand.getBrand(BrandEnum.DEFAULT) && brand.drawableId != R.drawable.payment_sdk_card_default
      }
      .map { brand ->
        // process brand to be a reference.
        Brand.getReferenceBrand(brand.brandEnum)
      }
      .distinct()
      .forEach { currentBrand ->
        val brandLogo = ImageView(context)
        // The tag holds the reference brand; highlightLogos rebuilds a Brand from its string form
        // to match against detected brands.
        brandLogo.tag = currentBrand
        brandLogo.contentDescription = currentBrand.name
        brandLogo.setImageResource(currentBrand.drawableId)

        // Set ImageView layout params
        val width = GraphicUtil.getDimension(context, R.dimen.payment_sdk_edition_logo_width)
        val height = GraphicUtil.getDimension(context, R.dimen.payment_sdk_edition_logo_height)
        val brandLogoLayout = LinearLayout.LayoutParams(width, height)

        brandLogoLayout.gravity = Gravity.CENTER
        // Layout-param margins are in pixels, so this spacing does not scale with screen density.
        brandLogoLayout.leftMargin = 20
        brandLogoLayout.rightMargin = 20
        brandLogo.layoutParams = brandLogoLayout

        layout.addView(brandLogo)
      }
  }

  private fun brandFilteredForCurrentCategory(brandList: List<Brand>): List<Brand> {
    return if (brandListForCurrentCategory.isNotEmpty()) brandListForCurrentCategory else brandList
  }

  /*
   Pan event
   */
  fun afterPanFocusChangeListenerCalled(hasFocus: Boolean) {
    // Any focus change restarts the count of text changes used to hide the row.
    panTextChangedCount = 0

    if (hasFocus) {
      showSpinnerScanNfc()
      updateNfcLayoutVisibility()
    } else {
      hideSpinnerScanNfc()
    }
  }

  fun afterPanTextChanged(value: Editable?) {
    // Content has changed, hide the scan/nfc choice after 5 changes
    panTextChangedCount++
    if (panTextChangedCount == 5) {
      panTextChangedCount = 0
      hideSpinnerScanNfc()
    }
  }


  /*
     Managing graphic indicator for brand choice
   */
  internal fun hideLogos() {
    // Two animations run together for 300 ms: a posted one pulls the bottom margin from 0 to minus
    // the height, for example 0 to -120 for a 120 px row, so views below move up, while the view
    // itself slides up and fades out.
    Handler(Looper.getMainLooper()).post {

      val animator = ValueAnimator.ofInt(0, -logosFlexboxLayout.height)
      animator.addUpdateListener { valueAnimator ->
        val value = valueAnimator.animatedValue as Int
        val layoutParams =
          logosFlexboxLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.bottomMargin = value
        logosFlexboxLayout.requestLayout()
      }
      animator.duration = 300
      animator.start()
    }

    logosFlexboxLayout.animate().translationY(-logosFlexboxLayout.height.toFloat()).alpha(0.0f)
      .setDuration(300)
      .withEndAction {
        logosFlexboxLayout.visibility = View.GONE

      }

  }

  internal fun showLogos() {
    logosFlexboxLayout.visibility = View.VISIBLE

    // An alpha other than 1 means hideLogos ran, so the margin and slide animations are reversed;
    // if the logos were never hidden, only the visibility is set.
    if (logosFlexboxLayout.alpha != 1.0f) {
      val animator = ValueAnimator.ofInt(-logosFlexboxLayout.height, 0)
      animator.addUpdateListener { valueAnimator ->
        val value = valueAnimator.animatedValue as Int
        val layoutParams =
          logosFlexboxLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.bottomMargin = value
        logosFlexboxLayout.requestLayout()
      }
      animator.duration = 300
      animator.start()

      logosFlexboxLayout.animate().translationY(0.0f).alpha(1.0f).setDuration(300)
    }
  }

  internal fun highlightLogos() {
    var index = 0
    // Each logo whose tag matches a detected brand fades back to full opacity and the others fade
    // to 0.3, each over 300 ms; the cancel listener snaps to the target alpha so an interrupted
    // fade does not leave an in-between value.
    while (index < logosFlexboxLayout.childCount) {
      val brandLogo = logosFlexboxLayout.getChildAt(index) as ImageView
      val detectedBrands = panRenderer.detectedBrands.distinct()
      if (detectedBrands.contains(Brand(brandLogo.tag.toString()))) {
        // The alpha check skips logos already at their target, so repeated calls do not restart
        // animations.
        if (brandLogo.alpha != 1.0f) {
          Handler(Looper.getMainLooper()).post {
            brandLogo.animate().alpha(1.0f).setDuration(300)
              .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                  brandLogo.alpha = 1.0f
                }
              }).start()
          }
        }

      } else {
        if (brandLogo.alpha != 0.3f) {
          // reduce alpha
          Handler(Looper.getMainLooper()).post {
            brandLogo.animate().alpha(0.3f).setDuration(300).setListener(
              object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                  brandLogo.alpha = 0.3f
                }
              }).start()
          }
        }
      }
      index++
    }
  }

  internal fun clearAllLogos() {
    // Restores every logo to full opacity regardless of detected brands, undoing the dimming done
    // by highlightLogos.
    Handler(Looper.getMainLooper()).post {
      var index = 0
      while (index < logosFlexboxLayout.childCount) {
        val currentLogo = logosFlexboxLayout.getChildAt(index)

        currentLogo.animate().alpha(1.0f).setDuration(300)
          .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
              currentLogo.alpha = 1.0f
            }
          }).start()
        index++
      }
    }
  }

  /*
     Brand choice
   */
  internal fun showBrandChoice(brandPriority: List<Brand>, forceBrand: List<Brand>?) {
    // We are in a brand choice case, we remove all selected brand from pan renderer
    panRenderer.unChooseBrand()

    // The help button appears only together with the brand spinner and is hidden again by
    // hideBrandChoice.
    showHelpButton()
    showBrandSpinner(brandPriority, forceBrand)
  }

  internal fun hideBrandChoice() {
    hideHelpButton()
    hideBrandSpinner()
  }

  /**
   * @param forceBrand brands used instead of the detected ones when not empty
   * Fills the spinner with the detected brands sorted by priority and selects the first one
   */
  private fun showBrandSpinner(brandPriority: List<Brand>, forceBrand: List<Brand>? = null) {
    // Forced brands replace the detected ones
    if (!forceBrand.isNullOrEmpty()) {
      panRenderer.detectedBrands = forceBrand
    }

    val sortedBrands = getSortedBrandList(brandPriority, panRenderer.detectedBrands)

    // generate adapter
    val spinnerAdapter = BrandSelectorAdapter(context, sortedBrands)
    brandSpinner.setAdapter(spinnerAdapter)

    // Set brand on renderer & binder
    panRenderer.currentBrand = sortedBrands[0]
    setBrandOnBinder(panRenderer.currentBrand)

    brandSpinner.onItemSelectedListener =
      object : AdapterView.OnItemSelectedListener {

        // Setting an adapter makes the spinner report its first selection on its own; that first
        // callback only syncs the brand, and BrandSelectionEvent is posted only for later
        // selections.
        var isInit = true

        override fun onItemSelected(
          parent: AdapterView<*>, view: View?, position: Int, id: Long
        ) {
          // Set brand on renderer & binder
          panRenderer.currentBrand = sortedBrands[position]
          setBrandOnBinder(panRenderer.currentBrand)

          if (!isInit) {
            EventBus.getDefault().post(BrandSelectionEvent(panRenderer))
          } else {
            isInit = false
          }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
          // nothing to do here.
        }
      }

    brandSpinner.visibility = View.VISIBLE
    brandSpinnerArrow.visibility = View.VISIBLE
  }

  /**
   * Keeps detected brands in priority order and drops those absent from the priority list; for
   * example priority [A, B] and detected [B, C, A] give [A, B], and if none match, the detected
   * list is returned unchanged.
   */
  fun getSortedBrandList(
    brandPriority: List<Brand>, detectedBrands: List<Brand>
  ): List<Brand> {
    // With a test card the detected order is kept and the priority list is ignored.
    if (panRenderer.testCardUsed) {
      // Test card: keep detected brands order
      return detectedBrands
    }

    val returnedList = ArrayList<Brand>()
    for (brand in brandPriority) {
      if (detectedBrands.contains(brand)) {
        returnedList.add(brand)
      }
    }

    return if (returnedList.isEmpty()) detectedBrands else returnedList
  }

  private fun hideBrandSpinner() {
    brandSpinner.visibility = View.GONE
    brandSpinnerArrow.visibility = View.GONE
  }

  internal fun setBrandSpinnerSelection(selectedItemPosition: Int) {
    // Only positions for which the spinner reports an item are applied; other positions leave the
    // selection unchanged.
    if (brandSpinner.getItemAtPosition(selectedItemPosition) != null) {
      brandSpinner.setSelection(selectedItemPosition)
    }
  }

  internal fun getBrandSpinnerSelection(): Int {
    return brandSpinner.selectedItemPosition
  }

  /*
      Help button popup
   */
  private fun showHelpButton() {
    helpPopup.button.visibility = View.VISIBLE
    // The button's touch area is widened using its parent layout each time the button is shown.
    helpPopup.increaseButtonHitArea(helpPopupLayout)
  }

  private fun hideHelpButton() {
    helpPopup.button.visibility = View.GONE
  }

  fun setBrandOnBinder(brand: Brand?) {
    // A null brand leaves the binder holding its previous value.
    if (brand != null) {
      brandBinder.bind(brand.brandName)
    }
  }

  fun forceBrandToSend(brandToSend: String) {
    // Check if forced described brand is supported
    val brand = Brand(brandToSend)
    // A name that produces the default brand is not sent; the renderer's current brand is bound
    // again instead.
    if (brand != Brand.getBrand(BrandEnum.DEFAULT)) {
      setBrandOnBinder(brand)
      SdkLogger.debug("Force brand to $brandToSend")
    } else {
      // fall back to the current brand
      setBrandOnBinder(panRenderer.currentBrand)
      SdkLogger.debug("Reset brand to " + panRenderer.currentBrand.brandName)
    }
  }

  /**
   * This sets only the choice's own visibility; the logo row constraint is not updated here.
   */
  fun setScanChoiceLayoutVisibility(visible: Boolean) {
    if (visible) {
      getScanChoiceLayout().visibility = View.VISIBLE;
    } else {
      getScanChoiceLayout().visibility = View.GONE;
    }
  }

  fun setNfcChoiceLayoutVisibility(visible: Boolean) {
    if (visible) {
      getNfcChoiceLayout().visibility = View.VISIBLE;
    } else {
      getNfcChoiceLayout().visibility = View.GONE;
    }
  }

}
