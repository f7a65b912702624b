// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package io.melbetro.spring.web;

import java.util.List;

import org.exoplatform.services.security.ConversationState;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The portal's create-space call: the signed-in user becomes the space's manager.
 */
@RestController
public class PortalSpaceRest {

  private final SpaceService spaceService;

  public PortalSpaceRest(SpaceService spaceService) {
    this.spaceService = spaceService;
  }

  @PostMapping("/portal/spaces")
  @Secured("users")
  public String createSpace(@RequestParam String displayName,
                            @RequestParam(required = false) Long templateId,
                            @RequestParam(defaultValue = "") List<String> members) {
    String creator = ConversationState.getCurrent().getIdentity().getUserId();
    return spaceService.createSpace(displayName, templateId, creator, members).getId();
  }
}
