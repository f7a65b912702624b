// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.commons.utils;

import org.springframework.core.env.Environment;

/**
 * Reads a setting of the running program.
 */
public class PropertyManager {

  private PropertyManager() {
  }

  public static String getProperty(String name) {
    Environment environment = CommonsUtils.getService(Environment.class);
    return environment == null ? null : environment.getProperty(name);
  }
}
