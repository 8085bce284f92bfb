/*
 * Binds one test card brand entry, exposing the brand name text and the logo button along with the
 * ConstraintLayout root. Inflation always happens unattached so bind receives the layout root;
 * bind then resolves the two children by id and throws a NullPointerException naming the first one
 * absent.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkTestCardBrandBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout popupContainer;

  @NonNull
  public final TextView testCardBrandName;

  @NonNull
  public final ImageButton testCardLogo;

  private PaymentSdkTestCardBrandBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout popupContainer, @NonNull TextView testCardBrandName,
      @NonNull ImageButton testCardLogo) {
    this.rootView = rootView;
    this.popupContainer = popupContainer;
    this.testCardBrandName = testCardBrandName;
    this.testCardLogo = testCardLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkTestCardBrandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkTestCardBrandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.payment_sdk_test_card_brand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkTestCardBrandBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // popupContainer is the root itself cast to ConstraintLayout, taken before any lookup, so it
      // and getRoot return the same object and a wrong root type fails here with
      // ClassCastException before any id is checked.
      ConstraintLayout popupContainer = (ConstraintLayout) rootView;

      // id is set before each lookup so that, after a break, it holds the id of the child not
      // found; the name lookup runs first and is the one reported if both are missing.
      id = R.id.testCardBrandName;
      TextView testCardBrandName = ViewBindings.findChildViewById(rootView, id);
      if (testCardBrandName == null) {
        break missingId;
      }

      id = R.id.testCardLogo;
      ImageButton testCardLogo = ViewBindings.findChildViewById(rootView, id);
      if (testCardLogo == null) {
        break missingId;
      }

      return new PaymentSdkTestCardBrandBinding((ConstraintLayout) rootView, popupContainer,
          testCardBrandName, testCardLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
