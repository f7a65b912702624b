// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.social.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.identity.model.Profile;

public class IdentityManager {

  private final OrganizationService   organizationService;

  private final Map<String, Identity> identities = new ConcurrentHashMap<>();

  private final AtomicLong            lastId     = new AtomicLong();

  public IdentityManager(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  /**
   * Null for a user that does not exist.
   */
  public Identity getOrCreateUserIdentity(String userName) {
    User user = organizationService.getUserHandler().findUserByName(userName);
    if (user == null) {
      return null;
    }
    // Ids come from an in-memory counter and restart at 1 with each manager, whereas the platform
    // stores identities and their ids.
    return identities.computeIfAbsent(userName,
                                      name -> new Identity(String.valueOf(lastId.incrementAndGet()), new Profile(user.getEmail())));
  }
}
