// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.portal.config;

import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;

public class UserACL {

  private final SpaceService spaceService;

  public UserACL(SpaceService spaceService) {
    this.spaceService = spaceService;
  }

  /**
   * Knows one permission: "manage" on a "space", which follows SpaceService.canManageSpace.
   */
  public boolean hasPermission(String objectType, String objectId, String permission, Identity identity) {
    if (!"space".equals(objectType) || !"manage".equals(permission) || identity == null) {
      return false;
    }
    Space space = spaceService.getSpaceById(Long.parseLong(objectId));
    return space != null && spaceService.canManageSpace(space, identity.getUserId());
  }
}
