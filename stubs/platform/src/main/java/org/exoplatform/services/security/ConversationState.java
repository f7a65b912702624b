// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.security;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The state of the current request: the user that PortalAuthenticationManager signed in.
 */
public class ConversationState {

  private final Identity identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  /**
   * Null when the request is not signed in.
   */
  public static ConversationState getCurrent() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication == null || authentication instanceof AnonymousAuthenticationToken || !authentication.isAuthenticated()) {
      return null;
    }
    return new ConversationState(new Identity(authentication.getName()));
  }

  public Identity getIdentity() {
    return identity;
  }
}
