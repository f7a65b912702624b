// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.portal.config.model;

public class Application {

  private String[]                  accessPermissions;

  private TransientApplicationState state;

  public void setAccessPermissions(String[] accessPermissions) {
    this.accessPermissions = accessPermissions;
  }

  public TransientApplicationState getState() {
    return state;
  }

  public void setState(TransientApplicationState state) {
    this.state = state;
  }
}
