// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.portal.config.model;

import org.exoplatform.portal.config.serialize.model.SiteLayout;
import org.exoplatform.portal.mop.SiteKey;

public class PortalConfig {

  private final SiteKey  siteKey;

  private final String[] accessPermissions;

  private SiteLayout     portalLayout;

  public PortalConfig(SiteKey siteKey, String[] accessPermissions, SiteLayout portalLayout) {
    this.siteKey = siteKey;
    this.accessPermissions = accessPermissions;
    this.portalLayout = portalLayout;
  }

  public SiteKey getSiteKey() {
    return siteKey;
  }

  public String[] getAccessPermissions() {
    return accessPermissions;
  }

  public SiteLayout getPortalLayout() {
    return portalLayout;
  }

  public void setPortalLayout(SiteLayout portalLayout) {
    this.portalLayout = portalLayout;
  }
}
