// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package io.melbetro.spring.web.security;

import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * Checks a password against the portal's users and grants the last segment of each of the user's
 * groups as an authority (users, administrators). ConversationState reads the user it signs in.
 */
@Component
public class PortalAuthenticationManager implements AuthenticationManager {

  @Override
  public Authentication authenticate(Authentication authentication) {
    OrganizationService organizationService = CommonsUtils.getService(OrganizationService.class);
    User user = organizationService.getUserHandler().findUserByName(authentication.getName());
    if (user == null || !user.getPassword().equals(authentication.getCredentials())) {
      throw new BadCredentialsException("Wrong user name or password");
    }
    return UsernamePasswordAuthenticationToken.authenticated(user.getUserName(),
                                                             null,
                                                             user.getGroups()
                                                                 .stream()
                                                                 .map(group -> new SimpleGrantedAuthority(group.substring(group.lastIndexOf('/') + 1)))
                                                                 .toList());
  }
}
