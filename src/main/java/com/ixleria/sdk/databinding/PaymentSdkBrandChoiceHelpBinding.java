/*
 * Wraps the payment_sdk_brand_choice_help layout, a LinearLayout root holding one TextView, so
 * callers can reach the text view without their own lookups. Either inflate overload creates the
 * view tree and hands it to bind, which finds the child by ID and builds the binding. bind can
 * also be called directly on a tree inflated elsewhere. The root is kept private and exposed only
 * through getRoot.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkBrandChoiceHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textBrandChoiceHelpContent;

  private PaymentSdkBrandChoiceHelpBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textBrandChoiceHelpContent) {
    this.rootView = rootView;
    this.textBrandChoiceHelpContent = textBrandChoiceHelpContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkBrandChoiceHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkBrandChoiceHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params from it, but attaching is done by hand
    // below. When attachToParent is true the parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.payment_sdk_brand_choice_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkBrandChoiceHelpBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below, which reports its ID.
    int id;
    missingId: {
      id = R.id.textBrandChoiceHelpContent;
      TextView textBrandChoiceHelpContent = ViewBindings.findChildViewById(rootView, id);
      if (textBrandChoiceHelpContent == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new PaymentSdkBrandChoiceHelpBinding((LinearLayout) rootView,
          textBrandChoiceHelpContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
