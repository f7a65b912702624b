// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package io.melbetro.spring.kernel;

import io.melbetro.portal.permlink.service.PermanentLinkService;

import java.util.Arrays;

import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.portal.branding.BrandingService;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.mail.MailService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.resources.ResourceBundleService;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Hands the host services to the addon as beans, and to CommonsUtils for static lookups.
 */
@Configuration
public class PortalServicesConfiguration implements ApplicationContextAware {

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    // CommonsUtils.getService and PropertyManager.getProperty return null until this runs, because
    // here they look up this Spring context instead of the platform's own kernel container.
    CommonsUtils.setApplicationContext(applicationContext);
  }

  @Bean
  public OrganizationService organizationService() throws Exception {
    // In the platform, OrganizationService, IdentityManager, SpaceService and MailService are
    // interfaces, so they are not built with new; these stub classes take plain constructor
    // arguments instead.
    return new OrganizationService();
  }

  @Bean
  public IdentityManager identityManager(OrganizationService organizationService) {
    return new IdentityManager(organizationService);
  }

  @Bean
  public LayoutService layoutService() {
    return new LayoutService();
  }

  @Bean
  public SpaceService spaceService(OrganizationService organizationService, LayoutService layoutService) {
    return new SpaceService(organizationService, layoutService);
  }

  @Bean
  public UserACL userACL(SpaceService spaceService) {
    return new UserACL(spaceService);
  }

  @Bean
  public MailService mailService(@Value("${portal.mail.folder}") String folder) {
    return new MailService(folder);
  }

  @Bean
  public ResourceBundleService resourceBundleService(@Value("${portal.resourceBundles}") String[] bundleNames) {
    return new ResourceBundleService(Arrays.asList(bundleNames));
  }

  @Bean
  public BrandingService brandingService(@Value("${portal.companyName}") String companyName,
                                         @Value("${portal.primaryColor}") String primaryColor) {
    return new BrandingService(companyName, primaryColor);
  }

  @Bean
  public PermanentLinkService permanentLinkService() {
    return new PermanentLinkService();
  }
}
