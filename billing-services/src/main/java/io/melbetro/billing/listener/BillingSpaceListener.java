/*
 * Registers itself for space life-cycle events at startup. When a space is created from a template
 * listed in the hub billing settings while billing is enabled, it runs the Stripe steps in a fixed
 * order: read the price, create the customer, create the subscription, then store the space's
 * settings. Each step uses the result of the step before it, so a failure stops every step after
 * it.
 */
package io.melbetro.billing.listener;

import com.stripe.model.Price;
import com.stripe.model.Subscription;

import io.melbetro.billing.model.HubBilling;
import io.melbetro.billing.service.BillingService;
import io.melbetro.billing.service.HubSettingService;
import io.melbetro.billing.utils.Utils;

import java.util.List;

import jakarta.annotation.PostConstruct;

import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceLifeCycleEvent;
import org.exoplatform.social.core.space.spi.SpaceLifeCycleListener;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Subscribes a new space created from a billable template: a Stripe customer, a subscription to
 * the template's price, and the space's billing settings.
 */
@Component
public class BillingSpaceListener implements SpaceLifeCycleListener {

  private static final Log  LOG = ExoLogger.getLogger(BillingSpaceListener.class);

  @Autowired
  private HubBilling        hubBilling;

  @Autowired
  private BillingService    billingService;

  @Autowired
  private HubSettingService hubSettingService;

  @Autowired
  private IdentityManager   identityManager;

  @Autowired
  private SpaceService      spaceService;

  @PostConstruct
  public void init() {
    // Runs once after injection, so only spaces created after this bean starts reach spaceCreated.
    spaceService.registerSpaceLifeCycleListener(this);
  }

  /**
   * A failure is logged and does not stop the space's creation.
   */
  @Override
  public void spaceCreated(SpaceLifeCycleEvent event) {
    Space space = event.getSpace();
    List<Long> spaceTemplateIds = hubBilling.getSpaceTemplateIds();
    // Returns early when no template ids are configured, when the template is not listed, or when
    // billing is off. For example, with ids [1, 2, 3], a space of template 9 gets no billing.
    if (spaceTemplateIds == null || !spaceTemplateIds.contains(space.getTemplateId()) || !billingService.isEnabled()) {
      return;
    }
    try {
      // The event target is resolved to a user identity, which is passed to both customer creation
      // and settings creation.
      Identity identity = identityManager.getOrCreateUserIdentity(event.getTarget());
      // The price id comes from the template's priceId setting, and the id read back from the
      // returned price is the one subscribed.
      Price price = billingService.getPriceById(Utils.getTemplatePriceId(space.getTemplateId()));
      String customerId = billingService.createCustomer(space, identity);
      Subscription subscription = billingService.subscribe(space, customerId, price.getId());
      // Settings are stored only after the subscription exists, so they always carry its id,
      // status and period end.
      hubSettingService.createSettings(space, subscription, identity);
      LOG.info("Space {} subscribed with {} until {}", space.getId(), subscription.getId(), Utils.getCurrentPeriodEndDate(subscription));
    } catch (Exception e) {
      // Every exception is caught, so the space still exists, without billing settings; an
      // administrator can bill it later through the enable endpoint.
      LOG.error("Unable to enable billing for space {}", space.getId(), e);
    }
  }
}
