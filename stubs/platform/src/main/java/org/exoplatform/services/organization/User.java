// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.organization;

import java.util.List;

public class User {

  private final String       userName;

  private final String       password;

  private final String       email;

  private final String       displayName;

  private final List<String> groups;

  public User(String userName, String password, String email, String displayName, List<String> groups) {
    this.userName = userName;
    this.password = password;
    this.email = email;
    this.displayName = displayName;
    this.groups = groups;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getEmail() {
    return email;
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<String> getGroups() {
    return groups;
  }
}
