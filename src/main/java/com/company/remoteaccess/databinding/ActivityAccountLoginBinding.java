/*
 * Wraps the login screen layout, a RelativeLayout root holding a WebView and a LinearLayout
 * overlay, in one object with typed references to those two views. Either inflate overload
 * inflates the layout and hands the root to bind, which looks each view up by id and passes them
 * to the private constructor. bind can also be called directly on a view inflated elsewhere.
 */
package com.company.remoteaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.company.remoteaccess.R;

public final class ActivityAccountLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout loadingOverlay;

  @NonNull
  public final WebView webView;

  /**
   * Only bind calls this, after it has found every view, so no field is ever null.
   */
  private ActivityAccountLoginBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout loadingOverlay, @NonNull WebView webView) {
    this.rootView = rootView;
    this.loadingOverlay = loadingOverlay;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the inflated root rather than the parent, which bind
    // needs; attaching is done below instead, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_account_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.loadingOverlay;
      LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed in is not a RelativeLayout.
      return new ActivityAccountLoginBinding((RelativeLayout) rootView, loadingOverlay, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
