/*
 * Binds payment_sdk_full_screen_loader, a ConstraintLayout root containing a single ProgressBar.
 * inflate builds the tree and passes it to bind. bind casts the root, finds the progress bar by ID
 * and returns the binding, or throws naming the missing ID.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkFullScreenLoaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; bind assigns the cast root to it without a lookup.
   */
  @NonNull
  public final ConstraintLayout fullScreenLoader;

  @NonNull
  public final ProgressBar statusProgressBar;

  private PaymentSdkFullScreenLoaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout fullScreenLoader, @NonNull ProgressBar statusProgressBar) {
    this.rootView = rootView;
    this.fullScreenLoader = fullScreenLoader;
    this.statusProgressBar = statusProgressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkFullScreenLoaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkFullScreenLoaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root takes layout params from parent but is not attached until the check below.
    // Attaching with a null parent throws at addView.
    View root = inflater.inflate(R.layout.payment_sdk_full_screen_loader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkFullScreenLoaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below, which reports its ID.
    int id;
    missingId: {
      // A root of any type other than ConstraintLayout throws ClassCastException here.
      ConstraintLayout fullScreenLoader = (ConstraintLayout) rootView;

      // Only one child is required, so any missing-view failure here always reports
      // status_progress_bar.
      id = R.id.status_progress_bar;
      ProgressBar statusProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (statusProgressBar == null) {
        break missingId;
      }

      return new PaymentSdkFullScreenLoaderBinding((ConstraintLayout) rootView, fullScreenLoader,
          statusProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
