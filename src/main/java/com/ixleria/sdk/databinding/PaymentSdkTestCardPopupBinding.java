/*
 * Binds the test card popup, exposing the brand flexbox, card list container, separator, close
 * button, two text views and the ConstraintLayout root. The inflate overloads create the layout
 * unattached, optionally add it to parent, and hand the root to bind. bind resolves six children
 * by id in a fixed order, treats the root itself as popupContainer, and throws a
 * NullPointerException naming the first child it fails to find.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.ixleria.sdk.R;

public final class PaymentSdkTestCardPopupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FlexboxLayout brandLayout;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final LinearLayout cardLayout;

  @NonNull
  public final View cardTestSeparator;

  @NonNull
  public final ConstraintLayout popupContainer;

  @NonNull
  public final TextView testCardSelectCard;

  @NonNull
  public final TextView textView;

  private PaymentSdkTestCardPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull FlexboxLayout brandLayout, @NonNull Button buttonClose,
      @NonNull LinearLayout cardLayout, @NonNull View cardTestSeparator,
      @NonNull ConstraintLayout popupContainer, @NonNull TextView testCardSelectCard,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.brandLayout = brandLayout;
    this.buttonClose = buttonClose;
    this.cardLayout = cardLayout;
    this.cardTestSeparator = cardTestSeparator;
    this.popupContainer = popupContainer;
    this.testCardSelectCard = testCardSelectCard;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkTestCardPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkTestCardPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the returned view is the popup root, which bind must receive; adding to
    // parent afterward requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.payment_sdk_test_card_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkTestCardPopupBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so when several children are missing the error names the
    // earliest in this order; for example, with cardLayout and textView both absent, the message
    // reports cardLayout.
    missingId: {
      id = R.id.brandLayout;
      FlexboxLayout brandLayout = ViewBindings.findChildViewById(rootView, id);
      if (brandLayout == null) {
        break missingId;
      }

      id = R.id.buttonClose;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.cardLayout;
      LinearLayout cardLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardLayout == null) {
        break missingId;
      }

      id = R.id.cardTestSeparator;
      // Typed as plain View, so any view class carrying this id satisfies the lookup.
      View cardTestSeparator = ViewBindings.findChildViewById(rootView, id);
      if (cardTestSeparator == null) {
        break missingId;
      }

      // The root doubles as popupContainer without a lookup, so it equals getRoot, and a
      // non-ConstraintLayout root throws ClassCastException here, after the first four lookups
      // have already succeeded.
      ConstraintLayout popupContainer = (ConstraintLayout) rootView;

      id = R.id.testCardSelectCard;
      TextView testCardSelectCard = ViewBindings.findChildViewById(rootView, id);
      if (testCardSelectCard == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new PaymentSdkTestCardPopupBinding((ConstraintLayout) rootView, brandLayout,
          buttonClose, cardLayout, cardTestSeparator, popupContainer, testCardSelectCard, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
