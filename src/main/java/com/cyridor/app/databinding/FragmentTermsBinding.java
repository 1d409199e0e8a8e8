/*
 * Binds the terms layout's back button and content text view into typed fields. inflate inflates
 * R.layout.fragment_terms unattached, adds it to parent only on request, and gives the root to
 * bind. bind finds btnBack and then tvTermsContent, and throws NullPointerException naming the
 * first absent id instead of returning a partial binding.
 */
package com.cyridor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyridor.app.R;

/**
 * Typed view references for R.layout.fragment_terms, whose root is a LinearLayout.
 */
public final class FragmentTermsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final TextView tvTermsContent;

  /**
   * Private: bind is the only caller, and it calls only after both lookups have succeeded.
   */
  private FragmentTermsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack,
      @NonNull TextView tvTermsContent) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.tvTermsContent = tvTermsContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, so that attaching happens only through addView when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTermsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.tvTermsContent;
      TextView tvTermsContent = ViewBindings.findChildViewById(rootView, id);
      if (tvTermsContent == null) {
        break missingId;
      }

      return new FragmentTermsBinding((LinearLayout) rootView, btnBack, tvTermsContent);
    }
    // id still holds the lookup that failed, so when neither view exists, the message names
    // btnBack.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
