/*
 * Binds the NFC layout, a LinearLayout holding an image and a text view, to typed fields. inflate
 * creates the view tree, and bind resolves the two children by id, throwing with the missing id's
 * resource name if either is absent. PaymentSdkPaymentDialogBinding also calls bind directly on an
 * included view of this layout. The root serves as both getRoot() and nfcLinearLayout.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkNfclayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout nfcLinearLayout;

  @NonNull
  public final ImageView nfclayoutimage;

  @NonNull
  public final TextView nfclayouttext;

  private PaymentSdkNfclayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout nfcLinearLayout, @NonNull ImageView nfclayoutimage,
      @NonNull TextView nfclayouttext) {
    this.rootView = rootView;
    this.nfcLinearLayout = nfcLinearLayout;
    this.nfclayoutimage = nfclayoutimage;
    this.nfclayouttext = nfclayouttext;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkNfclayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkNfclayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.payment_sdk_nfclayout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkNfclayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so that it can be reported.
    int id;
    missingId: {
      // The root is cast rather than searched for, so nfcLinearLayout is always the same object
      // getRoot returns.
      LinearLayout nfcLinearLayout = (LinearLayout) rootView;

      id = R.id.nfclayoutimage;
      // The result is cast to ImageView on assignment, so a view with this id of another type
      // throws ClassCastException rather than the missing-view error.
      ImageView nfclayoutimage = ViewBindings.findChildViewById(rootView, id);
      if (nfclayoutimage == null) {
        break missingId;
      }

      id = R.id.nfclayouttext;
      TextView nfclayouttext = ViewBindings.findChildViewById(rootView, id);
      if (nfclayouttext == null) {
        break missingId;
      }

      return new PaymentSdkNfclayoutBinding((LinearLayout) rootView, nfcLinearLayout, nfclayoutimage,
          nfclayouttext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
