// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.portal.config.model;

public class TransientApplicationState {

  private final String contentId;

  public TransientApplicationState(String contentId) {
    this.contentId = contentId;
  }

  public String getContentId() {
    return contentId;
  }
}
