package logging

/**
 * How much the SDK logs: NONE nothing, INFO errors, warnings and info, DEBUG everything.
 */
enum class LogLevel {
    /**
     * Silences Logger.error too, not only the chattier levels.
     */
    NONE,
    INFO,
    DEBUG
}
