/*
 * Binds payment_sdk_category_choice_layout, a ConstraintLayout holding three groups of views:
 * category, smart form and token. Each group has a container and a FlexboxLayout grid, and the
 * category and token groups also have a TextView. inflate creates the tree and delegates to bind,
 * which resolves all eight children by ID and fails on the first one that is absent. The root is
 * reachable both through getRoot and through the public categoryChoiceLayout field, and both give
 * the same object.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.ixleria.sdk.R;

public final class PaymentSdkCategoryChoiceLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same instance as rootView: bind casts the root itself rather than looking it up,
   * so this field is never a child view.
   */
  @NonNull
  public final ConstraintLayout categoryChoiceLayout;

  @NonNull
  public final LinearLayout categoryFrameLayout;

  @NonNull
  public final FlexboxLayout categoryGrid;

  @NonNull
  public final TextView categoryText;

  /**
   * This container is typed as FlexboxLayout, unlike the LinearLayout containers of the category
   * and token groups. The assignment in bind throws ClassCastException if the layout declares it
   * as another type.
   */
  @NonNull
  public final FlexboxLayout smartFormFrameLayout;

  @NonNull
  public final FlexboxLayout smartFormGrid;

  @NonNull
  public final LinearLayout tokenFrameLayout;

  @NonNull
  public final FlexboxLayout tokenGrid;

  @NonNull
  public final TextView tokenText;

  private PaymentSdkCategoryChoiceLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout categoryChoiceLayout, @NonNull LinearLayout categoryFrameLayout,
      @NonNull FlexboxLayout categoryGrid, @NonNull TextView categoryText,
      @NonNull FlexboxLayout smartFormFrameLayout, @NonNull FlexboxLayout smartFormGrid,
      @NonNull LinearLayout tokenFrameLayout, @NonNull FlexboxLayout tokenGrid,
      @NonNull TextView tokenText) {
    this.rootView = rootView;
    this.categoryChoiceLayout = categoryChoiceLayout;
    this.categoryFrameLayout = categoryFrameLayout;
    this.categoryGrid = categoryGrid;
    this.categoryText = categoryText;
    this.smartFormFrameLayout = smartFormFrameLayout;
    this.smartFormGrid = smartFormGrid;
    this.tokenFrameLayout = tokenFrameLayout;
    this.tokenGrid = tokenGrid;
    this.tokenText = tokenText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkCategoryChoiceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkCategoryChoiceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the root the parent's layout params without
    // adding it. The manual addView below requires a non-null parent.
    View root = inflater.inflate(R.layout.payment_sdk_category_choice_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkCategoryChoiceLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below, which reports its ID.
    int id;
    missingId: {
      // The root needs no lookup because it is the view passed in. This cast throws
      // ClassCastException if the layout's root is not a ConstraintLayout, before any child is
      // checked.
      ConstraintLayout categoryChoiceLayout = (ConstraintLayout) rootView;

      // The eight lookups run in constructor-argument order and id always holds the ID last tried.
      // So if tokenGrid and tokenText were both missing, the message would name tokenGrid.
      id = R.id.categoryFrameLayout;
      LinearLayout categoryFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (categoryFrameLayout == null) {
        break missingId;
      }

      id = R.id.categoryGrid;
      FlexboxLayout categoryGrid = ViewBindings.findChildViewById(rootView, id);
      if (categoryGrid == null) {
        break missingId;
      }

      id = R.id.categoryText;
      TextView categoryText = ViewBindings.findChildViewById(rootView, id);
      if (categoryText == null) {
        break missingId;
      }

      id = R.id.smartFormFrameLayout;
      FlexboxLayout smartFormFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (smartFormFrameLayout == null) {
        break missingId;
      }

      id = R.id.smartFormGrid;
      FlexboxLayout smartFormGrid = ViewBindings.findChildViewById(rootView, id);
      if (smartFormGrid == null) {
        break missingId;
      }

      id = R.id.tokenFrameLayout;
      LinearLayout tokenFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (tokenFrameLayout == null) {
        break missingId;
      }

      id = R.id.tokenGrid;
      FlexboxLayout tokenGrid = ViewBindings.findChildViewById(rootView, id);
      if (tokenGrid == null) {
        break missingId;
      }

      id = R.id.tokenText;
      TextView tokenText = ViewBindings.findChildViewById(rootView, id);
      if (tokenText == null) {
        break missingId;
      }

      // This line is reached only when every lookup succeeded, so no field of the returned binding
      // is null.
      return new PaymentSdkCategoryChoiceLayoutBinding((ConstraintLayout) rootView,
          categoryChoiceLayout, categoryFrameLayout, categoryGrid, categoryText,
          smartFormFrameLayout, smartFormGrid, tokenFrameLayout, tokenGrid, tokenText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
