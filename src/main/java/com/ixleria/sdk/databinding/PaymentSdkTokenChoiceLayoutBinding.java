/*
 * Binds the token-choice layout, whose root ConstraintLayout is exposed twice: once as the root
 * and once as tokenChoiceLayout. bind looks up the FlexboxLayout grid and then the TextView under
 * that root. The inflate overloads create the view first and then delegate to bind. A returned
 * binding therefore always holds non-null views, and an absent child raises a NullPointerException
 * that names the first missing id.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.ixleria.sdk.R;

public final class PaymentSdkTokenChoiceLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout tokenChoiceLayout;

  @NonNull
  public final FlexboxLayout tokenGrid;

  @NonNull
  public final TextView tokenText;

  private PaymentSdkTokenChoiceLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout tokenChoiceLayout, @NonNull FlexboxLayout tokenGrid,
      @NonNull TextView tokenText) {
    this.rootView = rootView;
    this.tokenChoiceLayout = tokenChoiceLayout;
    this.tokenGrid = tokenGrid;
    this.tokenText = tokenText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkTokenChoiceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkTokenChoiceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation. Attaching is a separate step that
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.payment_sdk_token_choice_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkTokenChoiceLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // tokenChoiceLayout is the root itself, so it needs no lookup and can never be reported
      // missing. A root that is not a ConstraintLayout fails here with a ClassCastException before
      // any child is searched.
      ConstraintLayout tokenChoiceLayout = (ConstraintLayout) rootView;

      id = R.id.tokenGrid;
      FlexboxLayout tokenGrid = ViewBindings.findChildViewById(rootView, id);
      if (tokenGrid == null) {
        break missingId;
      }

      id = R.id.tokenText;
      TextView tokenText = ViewBindings.findChildViewById(rootView, id);
      if (tokenText == null) {
        break missingId;
      }

      return new PaymentSdkTokenChoiceLayoutBinding((ConstraintLayout) rootView, tokenChoiceLayout,
          tokenGrid, tokenText);
    }
    // Only a break reaches this point, so id holds either R.id.tokenGrid or R.id.tokenText,
    // whichever lookup failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
