/*
 * Binds the payment dialog layout: a scroll view for the form, a loading panel, a WebManager view,
 * a web view layout, and two included sub-layouts exposed as their own bindings. bind looks up
 * each child by id in order. For the included ones, it finds the include's root and delegates to
 * PaymentSdkNfclayoutBinding.bind or PaymentSdkPaymentHeaderBinding.bind, so callers reach nested
 * views as nfcLayout.nfclayouttext and the like. Any absent view ends binding with a
 * NullPointerException naming its id.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;
import com.ixleria.sdk.manager.WebManager;

public final class PaymentSdkPaymentDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ScrollView formLayoutScrollView;

  @NonNull
  public final RelativeLayout loadingPanel;

  /**
   * A nested binding rather than a view; its getRoot() is the view found under R.id.nfcLayout.
   */
  @NonNull
  public final PaymentSdkNfclayoutBinding nfcLayout;

  @NonNull
  public final PaymentSdkPaymentHeaderBinding paymentSdkPaymentHeaderInclude;

  @NonNull
  public final WebManager webRenderer;

  @NonNull
  public final ConstraintLayout webViewLayout;

  private PaymentSdkPaymentDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScrollView formLayoutScrollView, @NonNull RelativeLayout loadingPanel,
      @NonNull PaymentSdkNfclayoutBinding nfcLayout,
      @NonNull PaymentSdkPaymentHeaderBinding paymentSdkPaymentHeaderInclude,
      @NonNull WebManager webRenderer, @NonNull ConstraintLayout webViewLayout) {
    this.rootView = rootView;
    this.formLayoutScrollView = formLayoutScrollView;
    this.loadingPanel = loadingPanel;
    this.nfcLayout = nfcLayout;
    this.paymentSdkPaymentHeaderInclude = paymentSdkPaymentHeaderInclude;
    this.webRenderer = webRenderer;
    this.webViewLayout = webViewLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkPaymentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkPaymentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.payment_sdk_payment_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkPaymentDialogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so that it can be reported.
    int id;
    missingId: {
      id = R.id.formLayoutScrollView;
      ScrollView formLayoutScrollView = ViewBindings.findChildViewById(rootView, id);
      if (formLayoutScrollView == null) {
        break missingId;
      }

      id = R.id.loadingPanel;
      RelativeLayout loadingPanel = ViewBindings.findChildViewById(rootView, id);
      if (loadingPanel == null) {
        break missingId;
      }

      id = R.id.nfcLayout;
      // Found as a plain View, since only the nested binding needs to know its concrete type.
      View nfcLayout = ViewBindings.findChildViewById(rootView, id);
      if (nfcLayout == null) {
        break missingId;
      }
      // A failure inside the nested bind throws from there with the nested child's id, for example
      // nfclayoutimage, and that exception passes straight through this method without reaching
      // the report below.
      PaymentSdkNfclayoutBinding nfcLayoutBinding = PaymentSdkNfclayoutBinding.bind(nfcLayout);

      id = R.id.payment_sdk_payment_header_include;
      View paymentSdkPaymentHeaderInclude = ViewBindings.findChildViewById(rootView, id);
      if (paymentSdkPaymentHeaderInclude == null) {
        break missingId;
      }
      PaymentSdkPaymentHeaderBinding paymentSdkPaymentHeaderIncludeBinding = PaymentSdkPaymentHeaderBinding.bind(paymentSdkPaymentHeaderInclude);

      id = R.id.webRenderer;
      // WebManager is matched like any widget; if the view under this id is of another class, the
      // assignment throws ClassCastException.
      WebManager webRenderer = ViewBindings.findChildViewById(rootView, id);
      if (webRenderer == null) {
        break missingId;
      }

      id = R.id.webViewLayout;
      ConstraintLayout webViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (webViewLayout == null) {
        break missingId;
      }

      return new PaymentSdkPaymentDialogBinding((ConstraintLayout) rootView, formLayoutScrollView,
          loadingPanel, nfcLayoutBinding, paymentSdkPaymentHeaderIncludeBinding, webRenderer,
          webViewLayout);
    }
    // Only ids checked at this level reach here, so the message names either a direct child or the
    // include itself.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
