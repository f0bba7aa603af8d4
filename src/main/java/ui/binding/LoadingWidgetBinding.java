/*
 * Holds the eight views of the loading_widget layout: a title, content area, progress bar, retry
 * button, WebView, connection status line and error container under a RelativeLayout root. inflate
 * follows the standard view-binding pattern of inflating against an optional parent and then
 * looking each view up by id. The fields are final references, so the binding reflects whatever
 * state those views are later given.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenbelia.chatsdk.R;

/**
 * Holds the views of the loading layout: a title, a content area, a progress bar, a retry button
 * in an error container, a connection status line and a WebView.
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

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final LinearLayout errorContainer;

  /**
   * Stores references only; nothing is checked or copied.
   */
  public LoadingWidgetBinding(
      @NonNull final RelativeLayout root,
      @NonNull final TextView title,
      @NonNull final LinearLayout content,
      @NonNull final ProgressBar progressBar,
      @NonNull final Button retryButton,
      @NonNull final WebView webView,
      @NonNull final TextView connectionStatus,
      @NonNull final LinearLayout errorContainer
  ) {
    this.root = root;
    this.title = title;
    this.content = content;
    this.progressBar = progressBar;
    this.retryButton = retryButton;
    this.webView = webView;
    this.connectionStatus = connectionStatus;
    this.errorContainer = errorContainer;
  }

  @NonNull
  public static LoadingWidgetBinding inflate(
      @NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent,
      final boolean attachToParent
  ) {
    // Passing the parent while attaching manually lets the root pick up layout params sized for
    // that parent.
    final View root = inflater.inflate(R.layout.loading_widget, parent, false);
    // attachToParent true requires a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root must be a RelativeLayout and every id must exist with the expected view type. A
    // missing id gives null in a @NonNull field, and a type mismatch throws ClassCastException.
    return new LoadingWidgetBinding(
        (RelativeLayout) root,
        root.findViewById(R.id.title),
        root.findViewById(R.id.content),
        root.findViewById(R.id.progressBar),
        root.findViewById(R.id.retryButton),
        root.findViewById(R.id.webView),
        root.findViewById(R.id.connectionStatus),
        root.findViewById(R.id.errorContainer)
    );
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the RelativeLayout that inflate created, attached or not.
    return root;
  }
}
