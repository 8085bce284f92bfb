/*
 * Binds the payment status layout, exposing its loading text and progress bar as final fields of
 * an immutable holder. The inflate overloads create the layout and pass its root to bind, which
 * looks up both children by id and throws a NullPointerException naming the first one absent.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkPaymentStatusLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ProgressBar statusProgressBar;

  private PaymentSdkPaymentStatusLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView loadingText, @NonNull ProgressBar statusProgressBar) {
    this.rootView = rootView;
    this.loadingText = loadingText;
    this.statusProgressBar = statusProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkPaymentStatusLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkPaymentStatusLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root for bind; when attachToParent is
    // true the root is added to parent afterward, so parent must then be non-null.
    View root = inflater.inflate(R.layout.payment_sdk_payment_status_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkPaymentStatusLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.status_progress_bar;
      ProgressBar statusProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (statusProgressBar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout without a check, so a view from a different layout with
      // the same child ids still fails here with ClassCastException.
      return new PaymentSdkPaymentStatusLayoutBinding((LinearLayout) rootView, loadingText,
          statusProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
