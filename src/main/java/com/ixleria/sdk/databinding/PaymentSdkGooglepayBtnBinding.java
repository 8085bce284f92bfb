/*
 * Binds payment_sdk_googlepay_btn, whose root is itself a Google Pay PayButton, so there are no
 * child views to find. inflate creates the button and passes it to bind, which only checks for
 * null and casts.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.gms.wallet.button.PayButton;
import com.ixleria.sdk.R;

public final class PaymentSdkGooglepayBtnBinding implements ViewBinding {
  @NonNull
  private final PayButton rootView;

  /**
   * Same PayButton as rootView, so getRoot and this field return one object.
   */
  @NonNull
  public final PayButton googlePayButton;

  private PaymentSdkGooglepayBtnBinding(@NonNull PayButton rootView,
      @NonNull PayButton googlePayButton) {
    this.rootView = rootView;
    this.googlePayButton = googlePayButton;
  }

  @Override
  @NonNull
  public PayButton getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkGooglepayBtnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkGooglepayBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation, so attachToParent with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.payment_sdk_googlepay_btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkGooglepayBtnBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-ID path. A null root is the only failure reported
    // with a message, and a root that is not a PayButton throws ClassCastException at the cast
    // below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    PayButton googlePayButton = (PayButton) rootView;

    return new PaymentSdkGooglepayBtnBinding((PayButton) rootView, googlePayButton);
  }
}
