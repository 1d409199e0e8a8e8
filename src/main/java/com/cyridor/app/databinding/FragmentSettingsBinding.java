/*
 * Binds the fragment_settings layout to one object holding its ScrollView root and 15 required
 * child views: nine LinearLayout rows and six TextViews. Both inflate methods inflate the layout
 * and end in bind. bind checks every id in a fixed order and returns a fully populated binding, or
 * throws a NullPointerException naming the first id it could not find. Fields are final, so their
 * view references are fixed when bind runs.
 */
package com.cyridor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyridor.app.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Nine LinearLayout fields are declared from here on; each has its own id lookup in bind, so
   * removing any of these rows from the layout makes binding fail.
   */
  @NonNull
  public final LinearLayout itemAbout;

  @NonNull
  public final LinearLayout itemBackupLocation;

  @NonNull
  public final LinearLayout itemBackupMetadata;

  @NonNull
  public final LinearLayout itemDownloadFolder;

  @NonNull
  public final LinearLayout itemImageFolder;

  @NonNull
  public final LinearLayout itemLogout;

  @NonNull
  public final LinearLayout itemPrivacyPolicy;

  @NonNull
  public final LinearLayout itemSecretPassword;

  @NonNull
  public final LinearLayout itemTelegramAccount;

  /**
   * Six TextView fields follow the rows. Each needs its own id in the layout, separate from any
   * row that might contain it.
   */
  @NonNull
  public final TextView tvBackupLocation;

  @NonNull
  public final TextView tvBackupMetadata;

  @NonNull
  public final TextView tvDownloadFolder;

  @NonNull
  public final TextView tvImageFolder;

  @NonNull
  public final TextView tvSecretPassword;

  @NonNull
  public final TextView tvTelegramAccount;

  /**
   * Private, so only bind builds instances, after its null checks. Fifteen arguments share just
   * two types, so their order must match the call in bind exactly; a swap compiles and puts the
   * wrong view in a field.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout itemAbout,
      @NonNull LinearLayout itemBackupLocation, @NonNull LinearLayout itemBackupMetadata,
      @NonNull LinearLayout itemDownloadFolder, @NonNull LinearLayout itemImageFolder,
      @NonNull LinearLayout itemLogout, @NonNull LinearLayout itemPrivacyPolicy,
      @NonNull LinearLayout itemSecretPassword, @NonNull LinearLayout itemTelegramAccount,
      @NonNull TextView tvBackupLocation, @NonNull TextView tvBackupMetadata,
      @NonNull TextView tvDownloadFolder, @NonNull TextView tvImageFolder,
      @NonNull TextView tvSecretPassword, @NonNull TextView tvTelegramAccount) {
    this.rootView = rootView;
    this.itemAbout = itemAbout;
    this.itemBackupLocation = itemBackupLocation;
    this.itemBackupMetadata = itemBackupMetadata;
    this.itemDownloadFolder = itemDownloadFolder;
    this.itemImageFolder = itemImageFolder;
    this.itemLogout = itemLogout;
    this.itemPrivacyPolicy = itemPrivacyPolicy;
    this.itemSecretPassword = itemSecretPassword;
    this.itemTelegramAccount = itemTelegramAccount;
    this.tvBackupLocation = tvBackupLocation;
    this.tvBackupMetadata = tvBackupMetadata;
    this.tvDownloadFolder = tvDownloadFolder;
    this.tvImageFolder = tvImageFolder;
    this.tvSecretPassword = tvSecretPassword;
    this.tvTelegramAccount = tvTelegramAccount;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root given to bind, typed as ScrollView.
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent inflates the root without parent-generated layout params and leaves it
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the ScrollView root itself, which bind then casts;
    // the parent only contributes layout params.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id, so a missing view can be named in the error.
    int id;
    // The nine row lookups run before the six text lookups, and each stores its id first. The
    // first null breaks past the return, so if itemLogout and tvImageFolder are both missing, the
    // error names itemLogout.
    missingId: {
      id = R.id.itemAbout;
      LinearLayout itemAbout = ViewBindings.findChildViewById(rootView, id);
      if (itemAbout == null) {
        break missingId;
      }

      id = R.id.itemBackupLocation;
      LinearLayout itemBackupLocation = ViewBindings.findChildViewById(rootView, id);
      if (itemBackupLocation == null) {
        break missingId;
      }

      id = R.id.itemBackupMetadata;
      LinearLayout itemBackupMetadata = ViewBindings.findChildViewById(rootView, id);
      if (itemBackupMetadata == null) {
        break missingId;
      }

      id = R.id.itemDownloadFolder;
      LinearLayout itemDownloadFolder = ViewBindings.findChildViewById(rootView, id);
      if (itemDownloadFolder == null) {
        break missingId;
      }

      id = R.id.itemImageFolder;
      LinearLayout itemImageFolder = ViewBindings.findChildViewById(rootView, id);
      if (itemImageFolder == null) {
        break missingId;
      }

      id = R.id.itemLogout;
      LinearLayout itemLogout = ViewBindings.findChildViewById(rootView, id);
      if (itemLogout == null) {
        break missingId;
      }

      id = R.id.itemPrivacyPolicy;
      LinearLayout itemPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (itemPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.itemSecretPassword;
      LinearLayout itemSecretPassword = ViewBindings.findChildViewById(rootView, id);
      if (itemSecretPassword == null) {
        break missingId;
      }

      id = R.id.itemTelegramAccount;
      LinearLayout itemTelegramAccount = ViewBindings.findChildViewById(rootView, id);
      if (itemTelegramAccount == null) {
        break missingId;
      }

      id = R.id.tvBackupLocation;
      // Lookups by id ignore visibility, so a hidden TextView still binds, and only one absent
      // from the layout fails.
      TextView tvBackupLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupLocation == null) {
        break missingId;
      }

      id = R.id.tvBackupMetadata;
      TextView tvBackupMetadata = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupMetadata == null) {
        break missingId;
      }

      id = R.id.tvDownloadFolder;
      TextView tvDownloadFolder = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadFolder == null) {
        break missingId;
      }

      id = R.id.tvImageFolder;
      TextView tvImageFolder = ViewBindings.findChildViewById(rootView, id);
      if (tvImageFolder == null) {
        break missingId;
      }

      id = R.id.tvSecretPassword;
      TextView tvSecretPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvSecretPassword == null) {
        break missingId;
      }

      id = R.id.tvTelegramAccount;
      TextView tvTelegramAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvTelegramAccount == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; another root type fails with
      // ClassCastException instead of the missing-view error.
      return new FragmentSettingsBinding((ScrollView) rootView, itemAbout, itemBackupLocation,
          itemBackupMetadata, itemDownloadFolder, itemImageFolder, itemLogout, itemPrivacyPolicy,
          itemSecretPassword, itemTelegramAccount, tvBackupLocation, tvBackupMetadata,
          tvDownloadFolder, tvImageFolder, tvSecretPassword, tvTelegramAccount);
    }
    // id still holds the lookup that failed; getResourceName turns it into a package:type/entry
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
