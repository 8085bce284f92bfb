/*
 * Wraps the views of the help popup layout so callers reach its close button, content frame and
 * container through typed fields instead of repeated id lookups. Either inflate overload builds
 * the layout and hands its root to bind. bind looks up each required child by id and constructs
 * the binding only when every one is found; otherwise it throws, naming the first absent id. The
 * root FrameLayout also serves as backgroundHelpLayout, so both fields point at the same view.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkHelpPopupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout backgroundHelpLayout;

  @NonNull
  public final TextView buttonHelpClose;

  @NonNull
  public final FrameLayout helpContent;

  @NonNull
  public final ConstraintLayout popupContainer;

  private PaymentSdkHelpPopupBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout backgroundHelpLayout, @NonNull TextView buttonHelpClose,
      @NonNull FrameLayout helpContent, @NonNull ConstraintLayout popupContainer) {
    this.rootView = rootView;
    this.backgroundHelpLayout = backgroundHelpLayout;
    this.buttonHelpClose = buttonHelpClose;
    this.helpContent = helpContent;
    this.popupContainer = popupContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkHelpPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkHelpPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when not attaching so the inflater can build layout params for the
    // root; attachment happens separately below, and attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.payment_sdk_help_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkHelpPopupBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so that it can be reported.
    int id;
    missingId: {
      // The root is cast instead of searched for, so a root that is not a FrameLayout throws
      // ClassCastException before any child is checked.
      FrameLayout backgroundHelpLayout = (FrameLayout) rootView;

      id = R.id.buttonHelpClose;
      TextView buttonHelpClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonHelpClose == null) {
        break missingId;
      }

      id = R.id.helpContent;
      FrameLayout helpContent = ViewBindings.findChildViewById(rootView, id);
      if (helpContent == null) {
        break missingId;
      }

      id = R.id.popupContainer;
      ConstraintLayout popupContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupContainer == null) {
        break missingId;
      }

      return new PaymentSdkHelpPopupBinding((FrameLayout) rootView, backgroundHelpLayout,
          buttonHelpClose, helpContent, popupContainer);
    }
    // id still holds the last lookup attempted, so the message names the child that was absent;
    // for example, buttonHelpClose if the first lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
