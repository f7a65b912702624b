// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.commons.utils;

public class MailUtils {

  private MailUtils() {
  }

  public static String getSenderEmail() {
    return PropertyManager.getProperty("portal.mail.sender.email");
  }

  public static String getSenderName() {
    return PropertyManager.getProperty("portal.mail.sender.name");
  }
}
