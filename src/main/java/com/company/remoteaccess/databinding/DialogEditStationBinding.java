/*
 * Groups the edit-station dialog's root LinearLayout with three views: a TextInputEditText for the
 * local name, a MaterialAutoCompleteTextView for the object, and a TextView bound to tvWebName.
 * bind resolves them in that order and builds the instance, and both inflate overloads end in
 * bind. Every path therefore yields either all three references or a NullPointerException naming
 * the first absent id.
 */
package com.company.remoteaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.company.remoteaccess.R;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogEditStationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etLocalName;

  @NonNull
  public final MaterialAutoCompleteTextView etObject;

  @NonNull
  public final TextView tvWebName;

  /**
   * Each field is final and set once here, so a binding keeps pointing at the same views for its
   * whole lifetime.
   */
  private DialogEditStationBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etLocalName, @NonNull MaterialAutoCompleteTextView etObject,
      @NonNull TextView tvWebName) {
    this.rootView = rootView;
    this.etLocalName = etLocalName;
    this.etObject = etObject;
    this.tvWebName = tvWebName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditStationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If true were passed here, the inflater would return the parent instead of the inflated root
    // and bind would search the wrong tree, so attaching is done separately below.
    View root = inflater.inflate(R.layout.dialog_edit_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditStationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.etLocalName;
      TextInputEditText etLocalName = ViewBindings.findChildViewById(rootView, id);
      if (etLocalName == null) {
        break missingId;
      }

      // findChildViewById returns whatever type the variable asks for, so a view of another class
      // under this id throws ClassCastException at this assignment.
      id = R.id.etObject;
      MaterialAutoCompleteTextView etObject = ViewBindings.findChildViewById(rootView, id);
      if (etObject == null) {
        break missingId;
      }

      id = R.id.tvWebName;
      TextView tvWebName = ViewBindings.findChildViewById(rootView, id);
      if (tvWebName == null) {
        break missingId;
      }

      return new DialogEditStationBinding((LinearLayout) rootView, etLocalName, etObject,
          tvWebName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
