/*
 * Holds typed references to the payment header's views so callers reach the currency, order, shop
 * name, back button and barrier views without repeated lookups. Either inflate overload creates
 * the layout and hands its root to bind, or bind can be called on a view already inflated from
 * this layout. bind resolves each required child by resource id, builds the immutable holder, and
 * throws a NullPointerException naming the first child it cannot find.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkPaymentHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView currencyTextView;

  @NonNull
  public final TextView orderTextView;

  @NonNull
  public final Barrier paymentSdkBarrier;

  @NonNull
  public final ImageView paymentSdkHeaderBackButton;

  /**
   * Same object as the root view, so this field and getRoot return one instance.
   */
  @NonNull
  public final FrameLayout paymentToolbar;

  @NonNull
  public final TextView shopNameView;

  private PaymentSdkPaymentHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView currencyTextView, @NonNull TextView orderTextView,
      @NonNull Barrier paymentSdkBarrier, @NonNull ImageView paymentSdkHeaderBackButton,
      @NonNull FrameLayout paymentToolbar, @NonNull TextView shopNameView) {
    this.rootView = rootView;
    this.currencyTextView = currencyTextView;
    this.orderTextView = orderTextView;
    this.paymentSdkBarrier = paymentSdkBarrier;
    this.paymentSdkHeaderBackButton = paymentSdkHeaderBackButton;
    this.paymentToolbar = paymentToolbar;
    this.shopNameView = shopNameView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkPaymentHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkPaymentHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the returned view is the layout root rather than the
    // parent, which bind needs; attaching is done by hand below. When attachToParent is true,
    // parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.payment_sdk_payment_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkPaymentHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before checking, so a break leaves id naming the first child
    // not found; the order here decides which id is reported when several are absent.
    missingId: {
      id = R.id.currencyTextView;
      TextView currencyTextView = ViewBindings.findChildViewById(rootView, id);
      if (currencyTextView == null) {
        break missingId;
      }

      id = R.id.orderTextView;
      TextView orderTextView = ViewBindings.findChildViewById(rootView, id);
      if (orderTextView == null) {
        break missingId;
      }

      id = R.id.payment_sdk_barrier;
      Barrier paymentSdkBarrier = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkBarrier == null) {
        break missingId;
      }

      id = R.id.payment_sdk_header_back_button;
      ImageView paymentSdkHeaderBackButton = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkHeaderBackButton == null) {
        break missingId;
      }

      // No lookup here: the root is cast directly, so a root that is not a FrameLayout fails with
      // ClassCastException rather than the missing-id error.
      FrameLayout paymentToolbar = (FrameLayout) rootView;

      id = R.id.shopNameView;
      TextView shopNameView = ViewBindings.findChildViewById(rootView, id);
      if (shopNameView == null) {
        break missingId;
      }

      return new PaymentSdkPaymentHeaderBinding((FrameLayout) rootView, currencyTextView,
          orderTextView, paymentSdkBarrier, paymentSdkHeaderBackButton, paymentToolbar,
          shopNameView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
