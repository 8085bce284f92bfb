/*
 * Wraps the inflated test-mode layout in a typed holder that exposes its root ConstraintLayout and
 * its one TextView. Both inflate overloads end in bind. bind looks the TextView up by id and
 * either builds the holder or throws a NullPointerException naming the missing id, so a returned
 * binding never holds a null view.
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

import com.ixleria.sdk.R;

public final class PaymentSdkTestModeLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView testModeTextView;

  private PaymentSdkTestModeLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView testModeTextView) {
    this.rootView = rootView;
    this.testModeTextView = testModeTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkTestModeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkTestModeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false means the parent only supplies layout params. Attaching is
    // done separately below, so a null parent is acceptable here but not when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.payment_sdk_test_mode_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkTestModeLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labelled block and skips the return, leaving id set to
    // the view that was not found.
    missingId: {
      id = R.id.testModeTextView;
      TextView testModeTextView = ViewBindings.findChildViewById(rootView, id);
      if (testModeTextView == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout; any other root view type makes this cast throw
      // a ClassCastException.
      return new PaymentSdkTestModeLayoutBinding((ConstraintLayout) rootView, testModeTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
