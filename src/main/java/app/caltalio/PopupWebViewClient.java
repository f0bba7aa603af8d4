/*
 * Handles navigation in a popup WebView by passing the requested URL to CaltaLio.openExternalLink
 * and then destroying the popup.
 */
package app.caltalio;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public final class PopupWebViewClient extends WebViewClient {

  @NonNull
  public final CaltaLio owner;

  @NonNull
  public final WebView view;

  @NonNull
  public final WebView popupView;

  public PopupWebViewClient(@NonNull final CaltaLio owner, @NonNull final WebView view, @NonNull final WebView popupView) {
    this.owner = owner;
    this.view = view;
    this.popupView = popupView;
  }

  @Override
  public boolean shouldOverrideUrlLoading(
      @NonNull final WebView view,
      @NonNull final WebResourceRequest request
  ) {
    final Uri url = request.getUrl();
    // this.view is the parent WebView, while the view parameter is the popup itself.
    CaltaLio.openExternalLink(this.view, url);
    // Returning true keeps the destroyed popup from loading the URL.
    this.popupView.destroy();
    return true;
  }
}
