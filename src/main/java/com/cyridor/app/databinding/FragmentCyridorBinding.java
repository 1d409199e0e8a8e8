/*
 * Binds the fragment_cyridor layout to one object holding its root and six required child views.
 * Callers either use one of the two inflate methods, which both end in bind, or pass an already
 * inflated root straight to bind. bind looks up every child by id and then either builds the
 * binding or throws, so a constructed instance never holds a null view.
 */
package com.cyridor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyridor.app.R;

/**
 * Typed view references for R.layout.fragment_cyridor, whose root is a LinearLayout. The list,
 * its SwipeRefreshLayout, the empty state and the header texts are all required.
 */
public final class FragmentCyridorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final RecyclerView recyclerViewBackups;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTotalSize;

  /**
   * Private, so bind is the only way to build an instance; the parameter order must match the call
   * in bind, because two TextView arguments sit side by side and swapping them would still
   * compile.
   */
  private FragmentCyridorBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnRefresh, @NonNull LinearLayout emptyState,
      @NonNull RecyclerView recyclerViewBackups, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvTitle, @NonNull TextView tvTotalSize) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.emptyState = emptyState;
    this.recyclerViewBackups = recyclerViewBackups;
    this.swipeRefresh = swipeRefresh;
    this.tvTitle = tvTitle;
    this.tvTotalSize = tvTotalSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view object that was handed to bind, typed as the layout's root class.
    return rootView;
  }

  @NonNull
  public static FragmentCyridorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated without parent-generated layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCyridorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so inflate returns the layout's own root rather than the
    // parent; the parent still supplies layout params, and the optional attach happens below.
    View root = inflater.inflate(R.layout.fragment_cyridor, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCyridorBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id, so a missing view can be named in the error.
    int id;
    // Each lookup stores its id first, and the first null result breaks out of this labeled block
    // past the return. When several views are missing, only the earliest in this order is
    // reported: with tvTitle and tvTotalSize both absent, the error names tvTitle.
    missingId: {
      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.recyclerViewBackups;
      RecyclerView recyclerViewBackups = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewBackups == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTotalSize;
      TextView tvTotalSize = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSize == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type fails here with
      // ClassCastException instead of the missing-view error.
      return new FragmentCyridorBinding((LinearLayout) rootView, btnRefresh, emptyState,
          recyclerViewBackups, swipeRefresh, tvTitle, tvTotalSize);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message says
    // which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
