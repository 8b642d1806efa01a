/*
 * Gives typed access to ten views of the account layout under a FrameLayout root, among them two
 * panels, a refreshable RecyclerView, buttons and text views. Both inflate overloads inflate the
 * layout and pass the root to bind, which searches for each id in a fixed order and hands all ten
 * views to the private constructor; callers then show, hide or fill those views through the public
 * fields. If any id is absent, bind stops there and throws a NullPointerException carrying its
 * resource name, so a partly built binding never exists.
 */
package com.company.remoteaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.company.remoteaccess.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentAccountBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final CoordinatorLayout listPanel;

  @NonNull
  public final LinearLayout loginPanel;

  @NonNull
  public final FrameLayout progress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvLoginNote;

  /**
   * Takes the views in the same order in which bind finds them; only bind calls it.
   */
  private FragmentAccountBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnLogout, @NonNull FloatingActionButton fabAdd,
      @NonNull CoordinatorLayout listPanel, @NonNull LinearLayout loginPanel,
      @NonNull FrameLayout progress, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEmpty,
      @NonNull TextView tvLoginNote) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.fabAdd = fabAdd;
    this.listPanel = listPanel;
    this.loginPanel = loginPanel;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
    this.tvLoginNote = tvLoginNote;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the inflated root itself rather than the parent,
    // which bind needs, while a non-null parent still lends layout parameters to the root.
    View root = inflater.inflate(R.layout.fragment_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccountBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The ten lookups run in alphabetical id order, and the first one to fail decides which id the
    // exception names; for example, a layout lacking both fabAdd and tvEmpty reports fabAdd.
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.fabAdd;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.listPanel;
      CoordinatorLayout listPanel = ViewBindings.findChildViewById(rootView, id);
      if (listPanel == null) {
        break missingId;
      }

      id = R.id.loginPanel;
      LinearLayout loginPanel = ViewBindings.findChildViewById(rootView, id);
      if (loginPanel == null) {
        break missingId;
      }

      id = R.id.progress;
      FrameLayout progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // recyclerView and swipeRefresh are found independently, each searched from rootView, so how
      // they are nested in the layout does not affect the lookup.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvLoginNote;
      TextView tvLoginNote = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginNote == null) {
        break missingId;
      }

      // Only the root is cast; a root that is not a FrameLayout fails with ClassCastException, not
      // the NullPointerException used for missing views.
      return new FragmentAccountBinding((FrameLayout) rootView, btnLogin, btnLogout, fabAdd,
          listPanel, loginPanel, progress, recyclerView, swipeRefresh, tvEmpty, tvLoginNote);
    }
    // getResourceName gives the full package:type/entry form of the id, for instance ending in
    // id/progress when progress is the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
