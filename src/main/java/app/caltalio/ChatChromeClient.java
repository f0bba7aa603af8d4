/*
 * Connects a WebView's page-level events to the owning CaltaLio object. Popup window requests get
 * a fresh WebView whose navigation goes to PopupWebViewClient. File picker requests are launched
 * through owner.fileChooserCallback, and the result flows back to the page through
 * handleFileChooserResult. Console messages have sensitive ids redacted, are logged at a matching
 * level and are scanned for connection-drop phrases. The only owner state written here is
 * connectionLost.
 */
package app.caltalio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import device.Logger;

import kotlin.Unit;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public final class ChatChromeClient extends WebChromeClient {

  @NonNull
  public final CaltaLio owner;

  public ChatChromeClient(@NonNull final CaltaLio owner) {
    this.owner = owner;
  }

  /**
   * Turns the picker's result code and data into a Uri array, which parseResult leaves null when
   * nothing usable was returned, and hands it to the page; returning Unit lets this serve as the
   * Function2 passed to launchFileChooser.
   */
  public static Unit handleFileChooserResult(
      final ValueCallback<Uri[]> callback,
      final int resultCode,
      final Intent data
  ) {
    callback.onReceiveValue(
        FileChooserParams.parseResult(resultCode, data)
    );
    return Unit.INSTANCE;
  }

  @Override
  public boolean onCreateWindow(
      @NonNull final WebView view,
      final boolean isDialog,
      final boolean isUserGesture,
      @NonNull final Message resultMsg
  ) {
    // The popup gets a PopupWebViewClient built from the parent view, so the first navigation
    // inside it is opened externally rather than loaded in the popup.
    final WebView popupView = new WebView(view.getContext());
    popupView.setWebViewClient(new PopupWebViewClient(owner, view, popupView));

    // The WebView delivers the new window through the WebViewTransport in resultMsg.obj;
    // sendToTarget completes the handoff, and returning true reports that a window was created.
    final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
    transport.setWebView(popupView);
    resultMsg.sendToTarget();
    return true;
  }

  @Override
  public boolean onShowFileChooser(
      @NonNull final WebView view,
      @NonNull final ValueCallback<Uri[]> callback,
      @NonNull final FileChooserParams params
  ) {
    try {
      final Intent intent = params.createIntent();

      // The lambda keeps the page's callback until the picker returns; returning true below means
      // this client now owns answering it.
      owner.fileChooserCallback.launchFileChooser(intent, (resultCode, data) ->
          handleFileChooserResult(callback, resultCode, data)
      );

      return true;
    } catch (final ActivityNotFoundException exception) {
      Logger.error("No app available to pick a file", exception);
      // The callback has to receive a value exactly once, even on failure, or the page can't open
      // the chooser again; true keeps the WebView from answering it a second time.
      callback.onReceiveValue(null);
      return true;
    }
  }

  /**
   * Redacts sensitive identifiers (internalId, clientId, etc.) from a regex match.
   * Preserves the parameter name but replaces the value with asterisks.
   */
  public static CharSequence redactIds(final MatchResult matchResult) {
    return matchResult.getGroupValues().get(1) + "=***";
  }

  @Override
  public boolean onConsoleMessage(@Nullable final ConsoleMessage consoleMessage) {
    if (consoleMessage == null) {
      return true;
    }
    // Redaction happens first, so neither the log line nor drop detection sees raw ids; for
    // example "load?clientId=abc123&x=1" becomes "load?clientId=***&x=1", with the name kept in
    // its original case.
    final String sanitizedMessage =
        ConsolePatterns.sensitiveParamPattern.replace(consoleMessage.message(), ChatChromeClient::redactIds);

    final String logMessage =
        "[Widget Console] "
        + sanitizedMessage
        + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")";

    // Only ERROR and WARNING are mapped; LOG, TIP and DEBUG messages go to Logger.debug, so they
    // appear only when the log level is DEBUG.
    final ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
    if (level == ConsoleMessage.MessageLevel.ERROR) {
      Logger.error(logMessage, null);
    } else if (level == ConsoleMessage.MessageLevel.WARNING) {
      Logger.warn(logMessage);
    } else {
      Logger.debug(logMessage);
    }

    // Case-insensitive substring match against the sanitized text; the first match sets the flag
    // and stops the loop, and nothing here ever clears it.
    for (final String dropMessage : ConsolePatterns.connectionDropMessages) {
      if (StringsKt.contains(sanitizedMessage, dropMessage, true)) {
        owner.connectionLost = true;
        Logger.warn("Realtime connection drop detected from widget console");
        break;
      }
    }

    return true;
  }
}
