// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.resources;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks keys up in the shared bundles, in the order of their base names; a bundle without the
 * asked language answers in its base language, English.
 */
public class ResourceBundleService {

  public static final String DEFAULT_CROWDIN_LANGUAGE = "en";

  private final List<String> sharedBundleNames;

  public ResourceBundleService(List<String> sharedBundleNames) {
    this.sharedBundleNames = sharedBundleNames;
  }

  /**
   * Null when no shared bundle holds the key.
   */
  public String getSharedString(String key, Locale locale) {
    for (String name : sharedBundleNames) {
      ResourceBundle bundle = ResourceBundle.getBundle(name, locale);
      if (bundle.containsKey(key)) {
        return bundle.getString(key);
      }
    }
    return null;
  }
}
