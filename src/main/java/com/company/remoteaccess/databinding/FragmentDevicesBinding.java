/*
 * Binds the devices screen layout, rooted at a CoordinatorLayout, to four typed fields: an add
 * button, a RecyclerView, the SwipeRefreshLayout and an empty-state TextView. Both inflate
 * overloads inflate the layout detached, optionally add it to the parent, and pass the root to
 * bind. bind looks up the four ids in order and either builds the binding with all of them or
 * throws a NullPointerException naming the first missing one.
 */
package com.company.remoteaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.company.remoteaccess.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentDevicesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEmpty;

  private FragmentDevicesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fabAdd, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.fabAdd = fabAdd;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the view originally given to bind, typed as the CoordinatorLayout it was cast to.
    return rootView;
  }

  @NonNull
  public static FragmentDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root gets no layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDevicesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // fabAdd is tried first and tvEmpty last; id always holds the id being looked up, so after a
    // break it identifies the missing view.
    missingId: {
      id = R.id.fabAdd;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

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

      // The binding is built only once all four lookups have returned non-null views.
      return new FragmentDevicesBinding((CoordinatorLayout) rootView, fabAdd, recyclerView,
          swipeRefresh, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
