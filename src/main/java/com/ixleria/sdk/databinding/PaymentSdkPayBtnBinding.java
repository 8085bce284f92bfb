/*
 * Binds a layout whose root is a single Button, so there is nothing to look up: bind only casts
 * the root, and payBtn and getRoot() return the same object.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ixleria.sdk.R;

public final class PaymentSdkPayBtnBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button payBtn;

  private PaymentSdkPayBtnBinding(@NonNull Button rootView, @NonNull Button payBtn) {
    this.rootView = rootView;
    this.payBtn = payBtn;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkPayBtnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkPayBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.payment_sdk_pay_btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkPayBtnBinding bind(@NonNull View rootView) {
    // This method checks its argument explicitly, because with no child lookups nothing else here
    // would touch rootView before the cast; a non-Button root still throws ClassCastException
    // below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    Button payBtn = (Button) rootView;

    return new PaymentSdkPayBtnBinding((Button) rootView, payBtn);
  }
}
