/*
 * Binds the test card item layout, exposing the card image and its status text under a
 * ConstraintLayout root. The inflate overloads create the layout unattached, optionally add it to
 * parent, and delegate to bind, which looks up both children by id before building the immutable
 * holder.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkTestCardCardlayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView testCardImageView;

  @NonNull
  public final TextView testCardStatusTextView;

  private PaymentSdkTestCardCardlayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView testCardImageView, @NonNull TextView testCardStatusTextView) {
    this.rootView = rootView;
    this.testCardImageView = testCardImageView;
    this.testCardStatusTextView = testCardStatusTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkTestCardCardlayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkTestCardCardlayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root, not parent, which is what bind expects;
    // the manual addView then requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.payment_sdk_test_card_cardlayout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkTestCardCardlayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.testCardImageView;
      ImageView testCardImageView = ViewBindings.findChildViewById(rootView, id);
      if (testCardImageView == null) {
        break missingId;
      }

      id = R.id.testCardStatusTextView;
      TextView testCardStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (testCardStatusTextView == null) {
        break missingId;
      }

      return new PaymentSdkTestCardCardlayoutBinding((ConstraintLayout) rootView,
          testCardImageView, testCardStatusTextView);
    }
    // Reached only through a break, when id holds the first child not found, image before status;
    // its resource name becomes the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
