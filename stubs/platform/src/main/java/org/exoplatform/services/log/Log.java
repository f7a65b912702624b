// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.log;

import org.slf4j.Logger;

/**
 * Writes through SLF4J; a Throwable given last is logged with its stack trace.
 */
public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void info(String message, Object... arguments) {
    logger.info(message, arguments);
  }

  public void warn(String message, Object... arguments) {
    logger.warn(message, arguments);
  }

  public void error(String message, Object... arguments) {
    logger.error(message, arguments);
  }
}
