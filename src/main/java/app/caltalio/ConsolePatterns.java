package app.caltalio;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

/**
 * Patterns used to detect and sanitize widget console messages.
 */
public abstract class ConsolePatterns {

  /**
   * Regex pattern for redacting sensitive IDs from logs.
   * Matches query parameters like internalId, clientId, deviceId, userId.
   */
  public static final Regex sensitiveParamPattern =
      new Regex("(?i)(internalId|clientId|deviceId|userId)=[^&\\s)\"']+");

  /**
   * Messages indicating WebSocket connection drops.
   * Used to detect when the realtime connection is lost.
   */
  public static final List<String> connectionDropMessages = CollectionsKt.listOf(
      "Connection disconnected",
      "WebSocket closed",
      "Server timeout",
      "Connection closed"
  );
}
