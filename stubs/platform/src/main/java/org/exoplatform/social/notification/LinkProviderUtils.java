// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.social.notification;

import org.exoplatform.commons.utils.CommonsUtils;

public class LinkProviderUtils {

  private LinkProviderUtils() {
  }

  public static String getBaseUrl() {
    return CommonsUtils.getCurrentDomain() + "/portal";
  }

  public static String getRedirectUrl(String type, String id) {
    return getBaseUrl() + "/redirect/" + type + "/" + id;
  }
}
