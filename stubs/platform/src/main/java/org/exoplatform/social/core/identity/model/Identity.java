// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.social.core.identity.model;

/**
 * The social identity of a user: a numeric id and a profile.
 */
public class Identity {

  private final String  id;

  private final Profile profile;

  public Identity(String id, Profile profile) {
    this.id = id;
    this.profile = profile;
  }

  public String getId() {
    return id;
  }

  public Profile getProfile() {
    return profile;
  }
}
