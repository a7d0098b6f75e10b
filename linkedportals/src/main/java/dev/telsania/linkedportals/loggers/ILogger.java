package dev.telsania.linkedportals.loggers;

import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Wrapper for a logger with lazily built messages.
 * */
public interface ILogger {
  /** Set the log level. */
  void setLevel(final Level level);

  /**
   * Messages arrive as suppliers, so building the string is left to the implementation, which need
   * not call get().
   */
  void config(final Supplier<String> message);

  void debug(final Supplier<String> message);

  void error(final Supplier<String> message);

  void info(final Supplier<String> message);

  void trace(final Supplier<String> message);

  void tracex(final Supplier<String> message);

  void warn(final Supplier<String> message);
}
