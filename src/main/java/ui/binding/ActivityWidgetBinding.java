package ui.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the views of the widget activity layout; every field is final and non-null, so a binding
 * is only valid once all five views exist.
 */
public final class ActivityWidgetBinding implements ViewBinding {

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final LinearLayout bodyContent;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final WebView webView;

  public ActivityWidgetBinding(
      @NonNull final LinearLayout root,
      @NonNull final LinearLayout bodyContent,
      @NonNull final Button closeButton,
      @NonNull final Toolbar toolbar,
      @NonNull final WebView webView
  ) {
    this.root = root;
    this.bodyContent = bodyContent;
    this.closeButton = closeButton;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public View getRoot() {
    // The outer LinearLayout is the view handed to setContentView; the other fields are its
    // descendants.
    return root;
  }
}
