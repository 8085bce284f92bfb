/*
 * Gives typed access to the views of the pan main layout: a brand spinner with its arrow, a
 * flexbox of logos, scan and NFC buttons with their images and containers, and a help popup
 * container. inflate builds the tree, and bind checks twelve child ids in a fixed order. It
 * returns the binding only if all of them are present; otherwise it throws a NullPointerException
 * that names the first missing id. Every public field is therefore non-null once construction
 * succeeds, so callers need no null checks.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.ixleria.sdk.R;

public final class PaymentSdkPanMainLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Spinner paymentSdkBrandSpinner;

  @NonNull
  public final ImageView paymentSdkBrandSpinnerArrow;

  @NonNull
  public final FlexboxLayout paymentSdkFieldPanLogosLayout;

  /**
   * This help popup is a LinearLayout, a different type from the FrameLayout root that
   * PaymentSdkHelpPopupBinding wraps.
   */
  @NonNull
  public final LinearLayout paymentSdkHelpPopup;

  @NonNull
  public final TextView paymentSdkNfcButton;

  @NonNull
  public final ImageView paymentSdkNfcImage;

  @NonNull
  public final LinearLayout paymentSdkNfcLinearlayout;

  @NonNull
  public final LinearLayout paymentSdkPanLinearLayout;

  /**
   * Holds the same object as rootView, so the layout's root is exposed under this name as well as
   * through getRoot.
   */
  @NonNull
  public final ConstraintLayout paymentSdkPanMainLayout;

  @NonNull
  public final TextView paymentSdkScanButton;

  @NonNull
  public final ImageView paymentSdkScanImage;

  @NonNull
  public final LinearLayout paymentSdkScanLinearlayout;

  @NonNull
  public final ConstraintLayout paymentSdkSpinnerScanNfc;

  private PaymentSdkPanMainLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull Spinner paymentSdkBrandSpinner, @NonNull ImageView paymentSdkBrandSpinnerArrow,
      @NonNull FlexboxLayout paymentSdkFieldPanLogosLayout,
      @NonNull LinearLayout paymentSdkHelpPopup, @NonNull TextView paymentSdkNfcButton,
      @NonNull ImageView paymentSdkNfcImage, @NonNull LinearLayout paymentSdkNfcLinearlayout,
      @NonNull LinearLayout paymentSdkPanLinearLayout,
      @NonNull ConstraintLayout paymentSdkPanMainLayout, @NonNull TextView paymentSdkScanButton,
      @NonNull ImageView paymentSdkScanImage, @NonNull LinearLayout paymentSdkScanLinearlayout,
      @NonNull ConstraintLayout paymentSdkSpinnerScanNfc) {
    this.rootView = rootView;
    this.paymentSdkBrandSpinner = paymentSdkBrandSpinner;
    this.paymentSdkBrandSpinnerArrow = paymentSdkBrandSpinnerArrow;
    this.paymentSdkFieldPanLogosLayout = paymentSdkFieldPanLogosLayout;
    this.paymentSdkHelpPopup = paymentSdkHelpPopup;
    this.paymentSdkNfcButton = paymentSdkNfcButton;
    this.paymentSdkNfcImage = paymentSdkNfcImage;
    this.paymentSdkNfcLinearlayout = paymentSdkNfcLinearlayout;
    this.paymentSdkPanLinearLayout = paymentSdkPanLinearLayout;
    this.paymentSdkPanMainLayout = paymentSdkPanMainLayout;
    this.paymentSdkScanButton = paymentSdkScanButton;
    this.paymentSdkScanImage = paymentSdkScanImage;
    this.paymentSdkScanLinearlayout = paymentSdkScanLinearlayout;
    this.paymentSdkSpinnerScanNfc = paymentSdkSpinnerScanNfc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkPanMainLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkPanMainLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching lets the parent supply layout params;
    // addView below is the only attachment step and needs a non-null parent.
    View root = inflater.inflate(R.layout.payment_sdk_pan_main_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkPanMainLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so that it can be reported.
    int id;
    // Lookups run in field order and the first null ends the block, so only the earliest missing
    // id is reported even if several are absent, and later views are never searched.
    missingId: {
      id = R.id.payment_sdk_brandSpinner;
      Spinner paymentSdkBrandSpinner = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkBrandSpinner == null) {
        break missingId;
      }

      id = R.id.payment_sdk_brandSpinner_arrow;
      ImageView paymentSdkBrandSpinnerArrow = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkBrandSpinnerArrow == null) {
        break missingId;
      }

      id = R.id.payment_sdk_field_pan_logos_layout;
      FlexboxLayout paymentSdkFieldPanLogosLayout = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkFieldPanLogosLayout == null) {
        break missingId;
      }

      id = R.id.payment_sdk_helpPopup;
      LinearLayout paymentSdkHelpPopup = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkHelpPopup == null) {
        break missingId;
      }

      id = R.id.payment_sdk_nfcButton;
      TextView paymentSdkNfcButton = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkNfcButton == null) {
        break missingId;
      }

      id = R.id.payment_sdk_nfcImage;
      ImageView paymentSdkNfcImage = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkNfcImage == null) {
        break missingId;
      }

      id = R.id.payment_sdk_nfc_linearlayout;
      LinearLayout paymentSdkNfcLinearlayout = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkNfcLinearlayout == null) {
        break missingId;
      }

      id = R.id.payment_sdk_panLinearLayout;
      LinearLayout paymentSdkPanLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkPanLinearLayout == null) {
        break missingId;
      }

      // The root is cast here, between lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException only after the first eight children were found.
      ConstraintLayout paymentSdkPanMainLayout = (ConstraintLayout) rootView;

      id = R.id.payment_sdk_scanButton;
      TextView paymentSdkScanButton = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkScanButton == null) {
        break missingId;
      }

      id = R.id.payment_sdk_scanImage;
      ImageView paymentSdkScanImage = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkScanImage == null) {
        break missingId;
      }

      id = R.id.payment_sdk_scan_linearlayout;
      LinearLayout paymentSdkScanLinearlayout = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkScanLinearlayout == null) {
        break missingId;
      }

      id = R.id.payment_sdk_spinnerScanNfc;
      // This container is searched under the whole root like the rest, so finding it does not show
      // that the spinner and buttons above sit inside it.
      ConstraintLayout paymentSdkSpinnerScanNfc = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkSpinnerScanNfc == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order: several neighbouring
      // parameters share a type, so a swap would still compile and bind the wrong views.
      return new PaymentSdkPanMainLayoutBinding((ConstraintLayout) rootView, paymentSdkBrandSpinner,
          paymentSdkBrandSpinnerArrow, paymentSdkFieldPanLogosLayout, paymentSdkHelpPopup,
          paymentSdkNfcButton, paymentSdkNfcImage, paymentSdkNfcLinearlayout,
          paymentSdkPanLinearLayout, paymentSdkPanMainLayout, paymentSdkScanButton,
          paymentSdkScanImage, paymentSdkScanLinearlayout, paymentSdkSpinnerScanNfc);
    }
    // For example, if the layout lacks payment_sdk_nfcImage, id still holds that value at the
    // break, and getResourceName turns it into the package:type/name string used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
