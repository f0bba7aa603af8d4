/*
 * Holds the seven views of the activity_widget layout. inflate builds the tree and looks each view
 * up by id; the caller must then attach getRoot(), for example with setContentView. The
 * constructor only stores references, so the non-null rule depends on the layout providing every
 * id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.fenbelia.chatsdk.R;

/**
 * Holds the views of the widget activity layout; every field is final and non-null, so a binding
 * is only valid once all seven views exist.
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

  @NonNull
  public final LinearLayout errorContainer;

  @NonNull
  public final Button retryButton;

  /**
   * No checks are made here; a null passed in stays null despite the annotations.
   */
  public ActivityWidgetBinding(
      @NonNull final LinearLayout root,
      @NonNull final LinearLayout bodyContent,
      @NonNull final Button closeButton,
      @NonNull final Toolbar toolbar,
      @NonNull final WebView webView,
      @NonNull final LinearLayout errorContainer,
      @NonNull final Button retryButton
  ) {
    this.root = root;
    this.bodyContent = bodyContent;
    this.closeButton = closeButton;
    this.toolbar = toolbar;
    this.webView = webView;
    this.errorContainer = errorContainer;
    this.retryButton = retryButton;
  }

  @NonNull
  public static ActivityWidgetBinding inflate(@NonNull final LayoutInflater inflater) {
    // Inflating with a null parent means the root's layout_* attributes from XML are not applied
    // until the view is attached.
    final View root = inflater.inflate(R.layout.activity_widget, null, false);
    // The layout root must be a LinearLayout or the cast throws. An id missing from the layout
    // yields null from findViewById, and a view of the wrong type fails when it is assigned to the
    // parameter type.
    return new ActivityWidgetBinding(
        (LinearLayout) root,
        root.findViewById(R.id.bodyContent),
        root.findViewById(R.id.closeButton),
        root.findViewById(R.id.toolbar),
        root.findViewById(R.id.webView),
        root.findViewById(R.id.errorContainer),
        root.findViewById(R.id.retryButton)
    );
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the LinearLayout that inflate created.
    return root;
  }
}
