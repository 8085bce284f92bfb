/*
 * Wraps the registration layout, whose only exposed view is its LinearLayout root, so
 * registrationFormLayout and getRoot return the same object. The inflate overloads create the
 * layout and pass its root to bind, which performs no child lookups.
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

public final class PaymentSdkRegistrationLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout registrationFormLayout;

  private PaymentSdkRegistrationLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout registrationFormLayout) {
    this.rootView = rootView;
    this.registrationFormLayout = registrationFormLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkRegistrationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkRegistrationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the root itself; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.payment_sdk_registration_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkRegistrationLayoutBinding bind(@NonNull View rootView) {
    // With no child lookup to fail, the only checks are this explicit null test and the cast
    // below, which throws ClassCastException if the root is not a LinearLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    LinearLayout registrationFormLayout = (LinearLayout) rootView;

    return new PaymentSdkRegistrationLayoutBinding((LinearLayout) rootView, registrationFormLayout);
  }
}
