/*
 * Binds the inai_checkout layout to typed view fields. inflate builds the layout without attaching
 * it, adds it to the parent only on request, and passes the root to bind. bind looks up the one
 * required FrameLayout and wraps it with the root. A failed lookup throws a NullPointerException
 * naming the resource instead of returning a binding with a null field.
 */
package io.inai.android_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.inai.android_sdk.R;

public final class InaiCheckoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout inaiCheckoutFragment;

  private InaiCheckoutBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout inaiCheckoutFragment) {
    this.rootView = rootView;
    this.inaiCheckoutFragment = inaiCheckoutFragment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InaiCheckoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InaiCheckoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's own root rather than the parent, which is
    // the view bind expects.
    View root = inflater.inflate(R.layout.inai_checkout, parent, false);
    if (attachToParent) {
      // parent is dereferenced here, so attachToParent true needs a non-null parent; the
      // one-argument inflate passes null together with false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InaiCheckoutBinding bind(@NonNull View rootView) {
    // A missing view leaves the block and reports the id it failed on
    int id;
    missingId: {
      id = R.id.inai_checkout_fragment;
      FrameLayout inaiCheckoutFragment = rootView.findViewById(id);
      if (inaiCheckoutFragment == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new InaiCheckoutBinding((LinearLayout) rootView, inaiCheckoutFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
