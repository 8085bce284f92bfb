/*
 * Binds a layout that is a single LinearLayout. bind checks the root for null, casts it, and
 * exposes it both as getRoot() and as paymentFormLayout, with no child lookups.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixleria.sdk.R;

public final class PaymentSdkPaymentFormLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout paymentFormLayout;

  private PaymentSdkPaymentFormLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout paymentFormLayout) {
    this.rootView = rootView;
    this.paymentFormLayout = paymentFormLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkPaymentFormLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkPaymentFormLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets the inflater build the root's layout params from
    // it; addView happens only on request, and such a request needs a non-null parent.
    View root = inflater.inflate(R.layout.payment_sdk_payment_form_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkPaymentFormLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    LinearLayout paymentFormLayout = (LinearLayout) rootView;

    return new PaymentSdkPaymentFormLayoutBinding((LinearLayout) rootView, paymentFormLayout);
  }
}
