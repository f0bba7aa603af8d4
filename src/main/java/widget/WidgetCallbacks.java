package widget;

/**
 * Callbacks from widget to host.
 */
public interface WidgetCallbacks {

  /**
   * Called when the widget is ready.
   */
  void onWidgetReady();

  /**
   * Called when an error occurs.
   *
   * @param message The error message.
   */
  void onWidgetError(String message);

  /**
   * Called when closing the widget is requested.
   */
  void onCloseRequested();
}
