/*
 * Binds the test mode layout, exposing a floating action button, a text view and the
 * ConstraintLayout root. The inflate overloads create the layout unattached and pass the root to
 * bind, which resolves the button and text by id, treats the root itself as testModeLayout, and
 * throws a NullPointerException naming the first absent child.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixleria.sdk.R;

public final class PaymentSdkTestCardModeLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton floatingActionButton;

  @NonNull
  public final ConstraintLayout testModeLayout;

  @NonNull
  public final TextView testModeTextView;

  private PaymentSdkTestCardModeLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton floatingActionButton,
      @NonNull ConstraintLayout testModeLayout, @NonNull TextView testModeTextView) {
    this.rootView = rootView;
    this.floatingActionButton = floatingActionButton;
    this.testModeLayout = testModeLayout;
    this.testModeTextView = testModeTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkTestCardModeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkTestCardModeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here so the root, not parent, reaches bind; attachToParent with a null
    // parent throws a NullPointerException from addView.
    View root = inflater.inflate(R.layout.payment_sdk_test_card_mode_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkTestCardModeLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.floatingActionButton;
      FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButton == null) {
        break missingId;
      }

      // No lookup for this field: it is the root cast to ConstraintLayout, so testModeLayout and
      // getRoot share one object, and its place between the two lookups does not change which id
      // is reported.
      ConstraintLayout testModeLayout = (ConstraintLayout) rootView;

      id = R.id.testModeTextView;
      TextView testModeTextView = ViewBindings.findChildViewById(rootView, id);
      if (testModeTextView == null) {
        break missingId;
      }

      // The earlier cast of rootView already succeeded, so this second cast to the same type
      // cannot fail.
      return new PaymentSdkTestCardModeLayoutBinding((ConstraintLayout) rootView,
          floatingActionButton, testModeLayout, testModeTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
