/*
 * Binds the inai_checkout_fragment layout to typed fields for its ProgressBar and WebView under a
 * RelativeLayout root. inflate creates the layout detached, adds it to the parent only when asked,
 * then hands the root to bind. bind finds each required view in turn and builds the binding only
 * when both ids resolve. Otherwise the id of the first missing view becomes its resource name in a
 * thrown NullPointerException.
 */
package io.inai.android_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.inai.android_sdk.R;

public final class InaiCheckoutFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final WebView webView;

  private InaiCheckoutFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar loadingIndicator, @NonNull WebView webView) {
    this.rootView = rootView;
    this.loadingIndicator = loadingIndicator;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InaiCheckoutFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InaiCheckoutFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached returns the layout root itself, so bind searches from the RelativeLayout
    // and not from the parent.
    View root = inflater.inflate(R.layout.inai_checkout_fragment, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here; the one-argument overload avoids it by
      // passing false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InaiCheckoutFragmentBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block and reports the id it failed on
    int id;
    missingId: {
      // The loading indicator is checked before the web view, so when both are absent the error
      // names loading_indicator.
      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = rootView.findViewById(id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The cast assumes the root is a RelativeLayout, as the layout defines; another root type
      // throws ClassCastException.
      return new InaiCheckoutFragmentBinding((RelativeLayout) rootView, loadingIndicator, webView);
    }
    // id still holds the last id looked up, which is the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
