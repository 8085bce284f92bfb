/*
 * Binds the payment_sdk_category_btn layout, whose FrameLayout root holds a CardView, a TextView
 * and an ImageView, and exposes all three as final public fields. inflate builds the tree and
 * passes it to bind. bind checks each child in turn and either returns a complete binding or
 * throws, so a returned binding never holds a null view.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkCategoryBtnBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView categoryBtn;

  @NonNull
  public final TextView categoryBtnTxt;

  @NonNull
  public final ImageView imageView;

  private PaymentSdkCategoryBtnBinding(@NonNull FrameLayout rootView,
      @NonNull CardView categoryBtn, @NonNull TextView categoryBtnTxt,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.categoryBtn = categoryBtn;
    this.categoryBtnTxt = categoryBtnTxt;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkCategoryBtnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkCategoryBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take the parent's layout params.
    // Passing attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.payment_sdk_category_btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkCategoryBtnBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below, which reports its ID.
    int id;
    missingId: {
      // The lookups run in field order and id is reassigned before each, so when several views are
      // missing the error names the first one. For example, with categoryBtn present but
      // categoryBtnTxt and imageView both absent, it reports categoryBtnTxt.
      id = R.id.categoryBtn;
      CardView categoryBtn = ViewBindings.findChildViewById(rootView, id);
      if (categoryBtn == null) {
        break missingId;
      }

      id = R.id.categoryBtnTxt;
      TextView categoryBtnTxt = ViewBindings.findChildViewById(rootView, id);
      if (categoryBtnTxt == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new PaymentSdkCategoryBtnBinding((FrameLayout) rootView, categoryBtn, categoryBtnTxt,
          imageView);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
