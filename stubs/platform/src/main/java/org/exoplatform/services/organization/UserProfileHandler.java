// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.organization;

import java.util.Map;

public class UserProfileHandler {

  private final Map<String, UserProfile> profiles;

  UserProfileHandler(Map<String, UserProfile> profiles) {
    this.profiles = profiles;
  }

  public UserProfile findUserProfileByName(String userName) {
    return userName == null ? null : profiles.get(userName);
  }
}
