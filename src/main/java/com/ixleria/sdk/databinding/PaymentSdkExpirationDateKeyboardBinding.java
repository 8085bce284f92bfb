/*
 * Binds payment_sdk_expiration_date_keyboard, a LinearLayout holding two GridViews,
 * expirationMonthGridView and expirationYearGridView. inflate creates the tree and delegates to
 * bind, which resolves both grids by ID and throws if either is absent. The root is exposed twice,
 * through getRoot and as expirationDateSheet, and both refer to the same object.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixleria.sdk.R;

public final class PaymentSdkExpirationDateKeyboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the same LinearLayout as rootView, since bind casts the root rather than searching for
   * it.
   */
  @NonNull
  public final LinearLayout expirationDateSheet;

  @NonNull
  public final GridView expirationMonthGridView;

  @NonNull
  public final GridView expirationYearGridView;

  private PaymentSdkExpirationDateKeyboardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout expirationDateSheet, @NonNull GridView expirationMonthGridView,
      @NonNull GridView expirationYearGridView) {
    this.rootView = rootView;
    this.expirationDateSheet = expirationDateSheet;
    this.expirationMonthGridView = expirationMonthGridView;
    this.expirationYearGridView = expirationYearGridView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkExpirationDateKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkExpirationDateKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params only. The root is added afterwards when attachToParent is
    // true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.payment_sdk_expiration_date_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkExpirationDateKeyboardBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below, which reports its ID.
    int id;
    missingId: {
      // A root that is not a LinearLayout throws ClassCastException here, before either grid is
      // looked up.
      LinearLayout expirationDateSheet = (LinearLayout) rootView;

      // The IDs use snake_case resource names while the fields use camelCase. The month grid is
      // checked first, so if both grids are missing the error names expiration_month_grid_view.
      id = R.id.expiration_month_grid_view;
      GridView expirationMonthGridView = ViewBindings.findChildViewById(rootView, id);
      if (expirationMonthGridView == null) {
        break missingId;
      }

      id = R.id.expiration_year_grid_view;
      GridView expirationYearGridView = ViewBindings.findChildViewById(rootView, id);
      if (expirationYearGridView == null) {
        break missingId;
      }

      return new PaymentSdkExpirationDateKeyboardBinding((LinearLayout) rootView,
          expirationDateSheet, expirationMonthGridView, expirationYearGridView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
