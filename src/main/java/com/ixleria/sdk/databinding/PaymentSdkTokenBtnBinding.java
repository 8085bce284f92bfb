/*
 * Holds typed references to the token button layout: a FrameLayout root that contains a brand
 * ImageView, a CardView and a TextView. Callers either inflate a fresh layout or bind an existing
 * view, and both paths end in bind. bind checks the three ids in a fixed order and throws at the
 * first one that is absent, so a returned binding always holds all three views.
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

public final class PaymentSdkTokenBtnBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView brandView;

  @NonNull
  public final CardView tokenBtn;

  @NonNull
  public final TextView tokenBtnTxt;

  private PaymentSdkTokenBtnBinding(@NonNull FrameLayout rootView, @NonNull ImageView brandView,
      @NonNull CardView tokenBtn, @NonNull TextView tokenBtnTxt) {
    this.rootView = rootView;
    this.brandView = brandView;
    this.tokenBtn = tokenBtn;
    this.tokenBtnTxt = tokenBtnTxt;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkTokenBtnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkTokenBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets matching layout params. Adding the root to the
    // parent happens in the next step, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.payment_sdk_token_btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkTokenBtnBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order brandView, tokenBtn, tokenBtnTxt. For example, if brandView is
    // found but tokenBtn is not, id is left at R.id.tokenBtn and only that name is reported.
    missingId: {
      id = R.id.brandView;
      ImageView brandView = ViewBindings.findChildViewById(rootView, id);
      if (brandView == null) {
        break missingId;
      }

      id = R.id.tokenBtn;
      CardView tokenBtn = ViewBindings.findChildViewById(rootView, id);
      if (tokenBtn == null) {
        break missingId;
      }

      id = R.id.tokenBtnTxt;
      TextView tokenBtnTxt = ViewBindings.findChildViewById(rootView, id);
      if (tokenBtnTxt == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast even when all three children were found.
      return new PaymentSdkTokenBtnBinding((FrameLayout) rootView, brandView, tokenBtn,
          tokenBtnTxt);
    }
    // This is reached only through a break. getResourceName turns the integer id into its readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
