// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.log;

import org.slf4j.LoggerFactory;

public class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }
}
