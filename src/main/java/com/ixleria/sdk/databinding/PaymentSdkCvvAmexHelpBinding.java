/*
 * Binds payment_sdk_cvv_amex_help, a LinearLayout root with an ImageView and a TextView, and gives
 * callers typed references to both. inflate produces the tree and passes it to bind. bind checks
 * the image first and the text second, and throws NullPointerException naming the first view that
 * is absent.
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

public final class PaymentSdkCvvAmexHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageCvvHelpCard;

  @NonNull
  public final TextView textCvvHelpContent;

  private PaymentSdkCvvAmexHelpBinding(@NonNull LinearLayout rootView,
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
  public static PaymentSdkCvvAmexHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkCvvAmexHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with parent's layout params but not attached. Attaching happens
    // afterwards, so attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.payment_sdk_cvv_amex_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkCvvAmexHelpBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below, which reports its ID.
    int id;
    missingId: {
      id = R.id.imageCvvHelpCard;
      ImageView imageCvvHelpCard = ViewBindings.findChildViewById(rootView, id);
      if (imageCvvHelpCard == null) {
        break missingId;
      }

      // Reached only if the image was found, so when both views are missing the error reports
      // imageCvvHelpCard.
      id = R.id.textCvvHelpContent;
      TextView textCvvHelpContent = ViewBindings.findChildViewById(rootView, id);
      if (textCvvHelpContent == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new PaymentSdkCvvAmexHelpBinding((LinearLayout) rootView, imageCvvHelpCard,
          textCvvHelpContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
