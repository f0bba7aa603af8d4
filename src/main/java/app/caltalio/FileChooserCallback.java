package app.caltalio;

import android.content.Intent;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Callback for launching file chooser activity.
 */
public interface FileChooserCallback {

  /**
   * Launch the file chooser with the given intent.
   *
   * @param intent   The intent to launch for file selection.
   * @param callback Callback invoked with result code and data intent.
   */
  void launchFileChooser(@NonNull final Intent intent, @NonNull final Function2<Integer, Intent, Unit> callback);
}
