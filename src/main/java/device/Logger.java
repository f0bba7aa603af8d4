package device;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.LogLevel;

/**
 * Centralized logging utility for the Chat SDK.
 * Maintains a single LogLevel state and provides methods for different log severity levels.
 */
public abstract class Logger {

  /**
   * A mutable global value shared by all threads; it is read without synchronization.
   */
  public static LogLevel level = LogLevel.INFO;

  /**
   * Log debug messages. Only logs when level is DEBUG.
   */
  public static void debug(@NonNull final String message) {
    // DEBUG is the most verbose level, and only this exact level lets debug messages through.
    if (level == LogLevel.DEBUG) {
      Log.d("ChatSDK", message);
    }
  }

  /**
   * Log info messages. Logs when level is INFO or DEBUG.
   */
  public static void info(@NonNull final String message) {
    if (level == LogLevel.INFO || level == LogLevel.DEBUG) {
      Log.i("ChatSDK", message);
    }
  }

  /**
   * Log warning messages. Logs unless level is NONE.
   */
  public static void warn(@NonNull final String message) {
    if (level != LogLevel.NONE) {
      Log.w("ChatSDK", message);
    }
  }

  /**
   * Log error messages. Logs unless level is NONE.
   */
  public static void error(@NonNull final String message, @Nullable final Throwable throwable) {
    // A null throwable logs the message without a stack trace.
    if (level != LogLevel.NONE) {
      if (throwable != null) {
        Log.e("ChatSDK", message, throwable);
      } else {
        Log.e("ChatSDK", message);
      }
    }
  }
}
