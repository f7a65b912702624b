// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.social.core.space.spi;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.config.serialize.model.SiteLayout;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceLifeCycleEvent.Type;

public class SpaceService {

  private static final String                ADMINISTRATORS_GROUP = "/platform/administrators";

  private final OrganizationService          organizationService;

  private final LayoutService                layoutService;

  /**
   * Spaces live only in this map and are lost with the service, while the platform stores them.
   */
  private final Map<Long, Space>             spaces               = new ConcurrentHashMap<>();

  private final AtomicLong                   lastId               = new AtomicLong();

  private final List<SpaceLifeCycleListener> listeners            = new CopyOnWriteArrayList<>();

  public SpaceService(OrganizationService organizationService, LayoutService layoutService) {
    this.organizationService = organizationService;
    this.layoutService = layoutService;
  }

  public void registerSpaceLifeCycleListener(SpaceLifeCycleListener listener) {
    listeners.add(listener);
  }

  /**
   * Creates a space whose creator is its manager and a member, with its group site, then tells
   * the space listeners.
   */
  public Space createSpace(String displayName, Long templateId, String creator, List<String> members) {
    Space space = new Space();
    space.setId(String.valueOf(lastId.incrementAndGet()));
    space.setDisplayName(displayName);
    space.setGroupId("/spaces/" + displayName.toLowerCase().replaceAll("[^a-z0-9]+", "_"));
    space.setTemplateId(templateId);
    Set<String> allMembers = new LinkedHashSet<>();
    allMembers.add(creator);
    allMembers.addAll(members);
    space.setMembers(allMembers.toArray(new String[0]));
    space.setManagers(new String[] { creator });
    spaces.put(space.getSpaceId(), space);
    layoutService.save(new PortalConfig(new SiteKey(SiteType.GROUP, space.getGroupId()),
                                        new String[] { "*:" + space.getGroupId() },
                                        new SiteLayout()));
    SpaceLifeCycleEvent event = new SpaceLifeCycleEvent(space, creator, Type.SPACE_CREATED);
    listeners.forEach(listener -> listener.spaceCreated(event));
    return space;
  }

  /**
   * Null when no space has this id.
   */
  public Space getSpaceById(long spaceId) {
    return spaces.get(spaceId);
  }

  public boolean canManageSpace(Space space, String userName) {
    User user = organizationService.getUserHandler().findUserByName(userName);
    return Arrays.asList(space.getManagers()).contains(userName)
        || (user != null && user.getGroups().contains(ADMINISTRATORS_GROUP));
  }

  public boolean isMember(Space space, String userName) {
    return Arrays.asList(space.getMembers()).contains(userName);
  }
}
