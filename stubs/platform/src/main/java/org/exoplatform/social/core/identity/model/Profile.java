// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.social.core.identity.model;

public class Profile {

  private final String email;

  public Profile(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }
}
