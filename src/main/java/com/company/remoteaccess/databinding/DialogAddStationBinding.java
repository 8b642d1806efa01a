/*
 * Holds the add-station dialog's root LinearLayout and its two TextInputEditText fields, bound to
 * the ids etStationCode and etStationSerial. A caller inflates the layout with either inflate
 * overload, or binds an existing view, and then reads or writes the two fields directly.
 * Construction succeeds only when both fields exist under the root.
 */
package com.company.remoteaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.company.remoteaccess.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogAddStationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etStationCode;

  @NonNull
  public final TextInputEditText etStationSerial;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked both
   * views.
   */
  private DialogAddStationBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etStationCode, @NonNull TextInputEditText etStationSerial) {
    this.rootView = rootView;
    this.etStationCode = etStationCode;
    this.etStationSerial = etStationSerial;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddStationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind gets the layout root itself; addView then attaches
    // it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_add_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddStationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checks run in field order, so a missing etStationCode is reported even if etStationSerial is
    // missing as well.
    missingId: {
      id = R.id.etStationCode;
      TextInputEditText etStationCode = ViewBindings.findChildViewById(rootView, id);
      if (etStationCode == null) {
        break missingId;
      }

      id = R.id.etStationSerial;
      TextInputEditText etStationSerial = ViewBindings.findChildViewById(rootView, id);
      if (etStationSerial == null) {
        break missingId;
      }

      return new DialogAddStationBinding((LinearLayout) rootView, etStationCode, etStationSerial);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
