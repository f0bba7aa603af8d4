package ui.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the views of the loading layout: a title, a content area, a progress bar, a retry button
 * and a WebView.
 */
public final class LoadingWidgetBinding implements ViewBinding {

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final WebView webView;

  /**
   * Every view must already be inflated and non-null, because the fields are final and are never
   * reassigned.
   */
  public LoadingWidgetBinding(
      @NonNull final RelativeLayout root,
      @NonNull final TextView title,
      @NonNull final LinearLayout content,
      @NonNull final ProgressBar progressBar,
      @NonNull final Button retryButton,
      @NonNull final WebView webView
  ) {
    this.root = root;
    this.title = title;
    this.content = content;
    this.progressBar = progressBar;
    this.retryButton = retryButton;
    this.webView = webView;
  }

  @Override
  @NonNull
  public View getRoot() {
    // The RelativeLayout root is the view attached to the window; the other views sit inside it.
    return root;
  }
}
