// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.portal.config.serialize.model;

import java.util.List;

public class SiteLayout {

  /**
   * Not modifiable until replaced.
   */
  private List<Object> children = List.of();

  public List<Object> getChildren() {
    return children;
  }

  public void setChildren(List<Object> children) {
    this.children = children;
  }
}
