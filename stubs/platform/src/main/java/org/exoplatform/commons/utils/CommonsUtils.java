// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.commons.utils;

import org.springframework.context.ApplicationContext;

/**
 * Static access to the host services: the same instances as the Spring context injects.
 */
public class CommonsUtils {

  private static ApplicationContext applicationContext;

  private CommonsUtils() {
  }

  public static void setApplicationContext(ApplicationContext context) {
    applicationContext = context;
  }

  public static <T> T getService(Class<T> type) {
    return applicationContext == null ? null : applicationContext.getBean(type);
  }

  public static String getCurrentDomain() {
    return PropertyManager.getProperty("portal.domain");
  }
}
