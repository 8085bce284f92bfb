/*
 * Binds the spinner brand selector layout, exposing the brand logo image under its
 * ConstraintLayout root. The inflate overloads create the layout unattached, add it to parent on
 * request and pass the root to bind, which looks up the logo by id.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkSpinnerBrandSelectorLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView spinnerBrandLogo;

  private PaymentSdkSpinnerBrandSelectorLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView spinnerBrandLogo) {
    this.rootView = rootView;
    this.spinnerBrandLogo = spinnerBrandLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkSpinnerBrandSelectorLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkSpinnerBrandSelectorLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.payment_sdk_spinner_brand_selector_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkSpinnerBrandSelectorLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup jump straight to the error path with id still holding
    // the logo's id, so the thrown message names it through its resource name.
    missingId: {
      id = R.id.spinnerBrandLogo;
      ImageView spinnerBrandLogo = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBrandLogo == null) {
        break missingId;
      }

      // Cast unchecked: a root that is not a ConstraintLayout throws ClassCastException even when
      // the logo was found.
      return new PaymentSdkSpinnerBrandSelectorLayoutBinding((ConstraintLayout) rootView,
          spinnerBrandLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
