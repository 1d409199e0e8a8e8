/*
 * Binds the gallery layout's views into typed final fields. inflate inflates
 * R.layout.fragment_gallery without letting the inflater attach it, adds the root to parent only
 * when asked, and passes the root to bind. bind looks up the ten required children by id in a
 * fixed order and builds the binding only when all of them are found. The first view that is
 * missing ends the lookup and is reported by its resource name. getRoot returns the inflated
 * LinearLayout.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.cyridor.app.R;

/**
 * Typed view references for R.layout.fragment_gallery, whose root is a LinearLayout.
 */
public final class FragmentGalleryBinding implements ViewBinding {
  /**
   * The inflated root, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBackup;

  @NonNull
  public final MaterialButton btnCancelSelection;

  @NonNull
  public final MaterialButton btnMoreOptions;

  @NonNull
  public final MaterialButton btnSortDay;

  @NonNull
  public final MaterialButton btnSortMonth;

  @NonNull
  public final LinearLayout loadingContainer;

  @NonNull
  public final RecyclerView recyclerViewGallery;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialButtonToggleGroup toggleGroupSort;

  @NonNull
  public final TextView tvPhotoCount;

  /**
   * Private, so instances come only from bind, after every view has been found non-null.
   */
  private FragmentGalleryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBackup,
      @NonNull MaterialButton btnCancelSelection,
      @NonNull MaterialButton btnMoreOptions,
      @NonNull MaterialButton btnSortDay,
      @NonNull MaterialButton btnSortMonth,
      @NonNull LinearLayout loadingContainer,
      @NonNull RecyclerView recyclerViewGallery,
      @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialButtonToggleGroup toggleGroupSort,
      @NonNull TextView tvPhotoCount) {
    this.rootView = rootView;
    this.btnBackup = btnBackup;
    this.btnCancelSelection = btnCancelSelection;
    this.btnMoreOptions = btnMoreOptions;
    this.btnSortDay = btnSortDay;
    this.btnSortMonth = btnSortMonth;
    this.loadingContainer = loadingContainer;
    this.recyclerViewGallery = recyclerViewGallery;
    this.swipeRefresh = swipeRefresh;
    this.toggleGroupSort = toggleGroupSort;
    this.tvPhotoCount = tvPhotoCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent: no container generates layout parameters for the root, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is passed false even when attaching, so parent still supplies layout parameters
    // while the view is added by hand below; a true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGalleryBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so that the error path after the block can name the view that
    // was not found.
    int id;
    // Labelled block: each break skips the return and falls to the error path, so only a complete
    // set of views reaches the constructor.
    missingId: {
      id = R.id.btnBackup;
      MaterialButton btnBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackup == null) {
        break missingId;
      }

      id = R.id.btnCancelSelection;
      MaterialButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
        break missingId;
      }

      id = R.id.btnMoreOptions;
      MaterialButton btnMoreOptions = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreOptions == null) {
        break missingId;
      }

      id = R.id.btnSortDay;
      MaterialButton btnSortDay = ViewBindings.findChildViewById(rootView, id);
      if (btnSortDay == null) {
        break missingId;
      }

      id = R.id.btnSortMonth;
      MaterialButton btnSortMonth = ViewBindings.findChildViewById(rootView, id);
      if (btnSortMonth == null) {
        break missingId;
      }

      id = R.id.loadingContainer;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.recyclerViewGallery;
      RecyclerView recyclerViewGallery = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewGallery == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toggleGroupSort;
      MaterialButtonToggleGroup toggleGroupSort = ViewBindings.findChildViewById(rootView, id);
      if (toggleGroupSort == null) {
        break missingId;
      }

      id = R.id.tvPhotoCount;
      TextView tvPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoCount == null) {
        break missingId;
      }

      // The cast holds for this layout's LinearLayout root; passing a root of another class to
      // bind throws ClassCastException here.
      return new FragmentGalleryBinding((LinearLayout) rootView, btnBackup, btnCancelSelection, btnMoreOptions, btnSortDay, btnSortMonth, loadingContainer, recyclerViewGallery, swipeRefresh, toggleGroupSort, tvPhotoCount);
    }
    // Reached only through a break. getResourceName turns the failed id into its package:id/name
    // form for the message, so if several views are absent, the first in lookup order is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
