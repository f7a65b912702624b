// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.organization;

import java.util.Map;

public class UserProfile {

  private final Map<String, String> attributes;

  public UserProfile(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public String getAttribute(String name) {
    return attributes.get(name);
  }
}
