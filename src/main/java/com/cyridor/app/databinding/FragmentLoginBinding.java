/*
 * Binds the fragment_login layout to one object holding its ConstraintLayout root and 22 required
 * child views: buttons, a checkbox, text inputs with their layouts, three form containers and
 * several text views. Both inflate methods inflate the layout and pass its root to bind. bind
 * resolves every id in a fixed order and constructs the binding only when all are present;
 * otherwise it throws and names the first missing id. The fields are final, so each one refers to
 * the view found at bind time for the life of this object.
 */
package com.cyridor.app.databinding;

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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyridor.app.R;

public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The three buttons are looked up independently, and a missing one stops binding just like any
   * other view.
   */
  @NonNull
  public final MaterialButton btnSendCode;

  @NonNull
  public final MaterialButton btnSubmitPassword;

  @NonNull
  public final MaterialButton btnVerifyCode;

  @NonNull
  public final MaterialCheckBox cbTerms;

  @NonNull
  public final TextInputEditText edit2faPassword;

  /**
   * Unlike the three TextInputEditText fields, this one is a MaterialAutoCompleteTextView.
   * Changing the widget in the layout means changing this type and its local in bind together, or
   * the assignment there fails with ClassCastException.
   */
  @NonNull
  public final MaterialAutoCompleteTextView editCountryCode;

  @NonNull
  public final TextInputEditText editOtp;

  @NonNull
  public final TextInputEditText editPhoneNumber;

  /**
   * Four TextInputLayout fields stand beside the four edit fields; each is a separate id lookup,
   * so both views of a pair must exist in the layout.
   */
  @NonNull
  public final TextInputLayout input2faPassword;

  @NonNull
  public final TextInputLayout inputCountryCode;

  @NonNull
  public final TextInputLayout inputOtp;

  @NonNull
  public final TextInputLayout inputPhoneNumber;

  /**
   * All three form containers must be in the layout at the same time. A lookup by id still finds a
   * view whose visibility is GONE, so hiding a form never makes bind fail.
   */
  @NonNull
  public final LinearLayout otpForm;

  @NonNull
  public final LinearLayout passwordForm;

  @NonNull
  public final LinearLayout phoneForm;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView tvDidntReceiveCode;

  @NonNull
  public final TextView tvTermsText;

  /**
   * The error and hint TextViews are required like the rest; a layout that leaves one out throws
   * from bind rather than yielding a null field.
   */
  @NonNull
  public final TextView txt2faError;

  @NonNull
  public final TextView txt2faHint;

  @NonNull
  public final TextView txtOtpError;

  @NonNull
  public final TextView txtPhoneError;

  /**
   * Private, so only bind creates instances, after checking every view for null. The argument
   * order must match the call in bind exactly: many arguments share a type, so a swap would
   * compile and silently put the wrong view in a field.
   */
  private FragmentLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSendCode, @NonNull MaterialButton btnSubmitPassword,
      @NonNull MaterialButton btnVerifyCode, @NonNull MaterialCheckBox cbTerms,
      @NonNull TextInputEditText edit2faPassword,
      @NonNull MaterialAutoCompleteTextView editCountryCode, @NonNull TextInputEditText editOtp,
      @NonNull TextInputEditText editPhoneNumber, @NonNull TextInputLayout input2faPassword,
      @NonNull TextInputLayout inputCountryCode, @NonNull TextInputLayout inputOtp,
      @NonNull TextInputLayout inputPhoneNumber, @NonNull LinearLayout otpForm,
      @NonNull LinearLayout passwordForm, @NonNull LinearLayout phoneForm,
      @NonNull TextView subtitleText, @NonNull TextView tvDidntReceiveCode,
      @NonNull TextView tvTermsText, @NonNull TextView txt2faError, @NonNull TextView txt2faHint,
      @NonNull TextView txtOtpError, @NonNull TextView txtPhoneError) {
    this.rootView = rootView;
    this.btnSendCode = btnSendCode;
    this.btnSubmitPassword = btnSubmitPassword;
    this.btnVerifyCode = btnVerifyCode;
    this.cbTerms = cbTerms;
    this.edit2faPassword = edit2faPassword;
    this.editCountryCode = editCountryCode;
    this.editOtp = editOtp;
    this.editPhoneNumber = editPhoneNumber;
    this.input2faPassword = input2faPassword;
    this.inputCountryCode = inputCountryCode;
    this.inputOtp = inputOtp;
    this.inputPhoneNumber = inputPhoneNumber;
    this.otpForm = otpForm;
    this.passwordForm = passwordForm;
    this.phoneForm = phoneForm;
    this.subtitleText = subtitleText;
    this.tvDidntReceiveCode = tvDidntReceiveCode;
    this.tvTermsText = tvTermsText;
    this.txt2faError = txt2faError;
    this.txt2faHint = txt2faHint;
    this.txtOtpError = txtOtpError;
    this.txtPhoneError = txtPhoneError;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root passed to bind, typed as ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated without parent-generated layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns this layout's root instead of the parent, which
    // keeps bind's cast valid; the parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id, so a missing view can be named in the error.
    int id;
    // The 22 lookups run in this order, and each sets id before searching. The first null breaks
    // out of the block before the return, so if both cbTerms and txtPhoneError are missing, the
    // message names cbTerms and the later lookups never run.
    missingId: {
      id = R.id.btnSendCode;
      MaterialButton btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btnSubmitPassword;
      MaterialButton btnSubmitPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitPassword == null) {
        break missingId;
      }

      id = R.id.btnVerifyCode;
      MaterialButton btnVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyCode == null) {
        break missingId;
      }

      id = R.id.cbTerms;
      MaterialCheckBox cbTerms = ViewBindings.findChildViewById(rootView, id);
      if (cbTerms == null) {
        break missingId;
      }

      id = R.id.edit2faPassword;
      TextInputEditText edit2faPassword = ViewBindings.findChildViewById(rootView, id);
      if (edit2faPassword == null) {
        break missingId;
      }

      id = R.id.editCountryCode;
      // The result type comes from the declared local, so a view of an incompatible class under
      // this id throws ClassCastException here instead of reaching the missing-view message.
      MaterialAutoCompleteTextView editCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (editCountryCode == null) {
        break missingId;
      }

      id = R.id.editOtp;
      TextInputEditText editOtp = ViewBindings.findChildViewById(rootView, id);
      if (editOtp == null) {
        break missingId;
      }

      id = R.id.editPhoneNumber;
      TextInputEditText editPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (editPhoneNumber == null) {
        break missingId;
      }

      id = R.id.input2faPassword;
      TextInputLayout input2faPassword = ViewBindings.findChildViewById(rootView, id);
      if (input2faPassword == null) {
        break missingId;
      }

      id = R.id.inputCountryCode;
      TextInputLayout inputCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (inputCountryCode == null) {
        break missingId;
      }

      id = R.id.inputOtp;
      TextInputLayout inputOtp = ViewBindings.findChildViewById(rootView, id);
      if (inputOtp == null) {
        break missingId;
      }

      id = R.id.inputPhoneNumber;
      TextInputLayout inputPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (inputPhoneNumber == null) {
        break missingId;
      }

      id = R.id.otpForm;
      LinearLayout otpForm = ViewBindings.findChildViewById(rootView, id);
      if (otpForm == null) {
        break missingId;
      }

      id = R.id.passwordForm;
      LinearLayout passwordForm = ViewBindings.findChildViewById(rootView, id);
      if (passwordForm == null) {
        break missingId;
      }

      id = R.id.phoneForm;
      LinearLayout phoneForm = ViewBindings.findChildViewById(rootView, id);
      if (phoneForm == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tvDidntReceiveCode;
      TextView tvDidntReceiveCode = ViewBindings.findChildViewById(rootView, id);
      if (tvDidntReceiveCode == null) {
        break missingId;
      }

      id = R.id.tvTermsText;
      TextView tvTermsText = ViewBindings.findChildViewById(rootView, id);
      if (tvTermsText == null) {
        break missingId;
      }

      id = R.id.txt2faError;
      TextView txt2faError = ViewBindings.findChildViewById(rootView, id);
      if (txt2faError == null) {
        break missingId;
      }

      id = R.id.txt2faHint;
      TextView txt2faHint = ViewBindings.findChildViewById(rootView, id);
      if (txt2faHint == null) {
        break missingId;
      }

      id = R.id.txtOtpError;
      TextView txtOtpError = ViewBindings.findChildViewById(rootView, id);
      if (txtOtpError == null) {
        break missingId;
      }

      id = R.id.txtPhoneError;
      TextView txtPhoneError = ViewBindings.findChildViewById(rootView, id);
      if (txtPhoneError == null) {
        break missingId;
      }

      // Casting assumes the layout root is a ConstraintLayout; another root type fails here with
      // ClassCastException.
      return new FragmentLoginBinding((ConstraintLayout) rootView, btnSendCode, btnSubmitPassword,
          btnVerifyCode, cbTerms, edit2faPassword, editCountryCode, editOtp, editPhoneNumber,
          input2faPassword, inputCountryCode, inputOtp, inputPhoneNumber, otpForm, passwordForm,
          phoneForm, subtitleText, tvDidntReceiveCode, tvTermsText, txt2faError, txt2faHint,
          txtOtpError, txtPhoneError);
    }
    // The id still holds the lookup that failed, and getResourceName turns it into a readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
