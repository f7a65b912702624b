// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.portal.mop.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;

public class LayoutService {

  private static final Log                LOG   = ExoLogger.getLogger(LayoutService.class);

  private final Map<SiteKey, PortalConfig> sites = new ConcurrentHashMap<>();

  /**
   * Null when no site has this key.
   */
  public PortalConfig getPortalConfig(SiteKey siteKey) {
    return sites.get(siteKey);
  }

  public void save(PortalConfig portalConfig) {
    sites.put(portalConfig.getSiteKey(), portalConfig);
    LOG.info("Saved site {} with applications {}",
             portalConfig.getSiteKey(),
             portalConfig.getPortalLayout()
                         .getChildren()
                         .stream()
                         .filter(Application.class::isInstance)
                         .map(child -> ((Application) child).getState().getContentId())
                         .toList());
  }
}
