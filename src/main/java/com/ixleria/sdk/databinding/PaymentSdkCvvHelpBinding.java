/*
 * Binds payment_sdk_cvv_help and exposes its ImageView and TextView next to a LinearLayout root.
 * The fields and lookups match PaymentSdkCvvAmexHelpBinding and differ only in the layout
 * inflated. Callers either inflate through this class or hand an existing tree to bind, which
 * returns a fully populated binding or throws.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkCvvHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageCvvHelpCard;

  @NonNull
  public final TextView textCvvHelpContent;

  private PaymentSdkCvvHelpBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageCvvHelpCard, @NonNull TextView textCvvHelpContent) {
    this.rootView = rootView;
    this.imageCvvHelpCard = imageCvvHelpCard;
    this.textCvvHelpContent = textCvvHelpContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkCvvHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkCvvHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next step, so the inflater uses parent only for layout params. A
    // true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.payment_sdk_cvv_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkCvvHelpBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below, which reports its ID.
    int id;
    missingId: {
      // The order decides the error message: the image is checked before the text, so a tree
      // missing both reports imageCvvHelpCard.
      id = R.id.imageCvvHelpCard;
      ImageView imageCvvHelpCard = ViewBindings.findChildViewById(rootView, id);
      if (imageCvvHelpCard == null) {
        break missingId;
      }

      id = R.id.textCvvHelpContent;
      TextView textCvvHelpContent = ViewBindings.findChildViewById(rootView, id);
      if (textCvvHelpContent == null) {
        break missingId;
      }

      return new PaymentSdkCvvHelpBinding((LinearLayout) rootView, imageCvvHelpCard,
          textCvvHelpContent);
    }
    // id still holds the ID of the failed lookup, and getResourceName turns it into its
    // package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
