/*
 * Keeps one billing-settings record per space in step with a Stripe subscription, working through
 * the settings storage and the plan service. createSettings builds the record from a new
 * subscription and updateHuBillingSetting refreshes it from a later subscription change; both
 * resolve the plan through HubBillingPlanService before saving. Lookups go by space id, with or
 * without a manage-permission check, or by subscription id, while the list getters and
 * single-field updates pass straight through to storage.
 */
package io.melbetro.billing.service;

import com.stripe.model.Subscription;

import io.melbetro.billing.model.HubBillingSettings;
import io.melbetro.billing.storage.HubBillingSettingsStorage;
import io.melbetro.billing.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HubSettingService {

  @Autowired
  private HubBillingSettingsStorage hubBillingSettingsStorage;

  @Autowired
  private HubBillingPlanService hubBillingPlanService;

  @Autowired
  private SpaceService spaceService;

  /**
   * Refuses a second record for the same space by looking it up first. That lookup returns null
   * both when no record exists and when the id cannot be parsed, so ObjectAlreadyExistsException
   * is raised only when a record is actually found. The identity id must be numeric or
   * Long.parseLong throws.
   */
  public void createSettings(Space space, Subscription subscription, Identity identity) throws ObjectAlreadyExistsException {
    HubBillingSettings hubBillingSettings = getSettingsBySpaceId(space.getId());
    if(hubBillingSettings != null) {
      throw new ObjectAlreadyExistsException("Hub billing settings already exists for space " + space.getDisplayName());
    }
    hubBillingSettings = new HubBillingSettings();
    hubBillingSettings.setSpaceId(space.getSpaceId());
    hubBillingSettings.setUserIdentityId(Long.parseLong(identity.getId()));
    hubBillingSettings.setCreatedDate(new Date());
    hubBillingSettings.setUpdatedDate(new Date());
    hubBillingSettings.setCustomerId(subscription.getCustomer());
    hubBillingSettings.setSubscriptionId(subscription.getId());
    hubBillingSettings.setSubscriptionStatus(subscription.getStatus());
    // Status and previous status start equal, so the first later update has the initial status to
    // shift into the previous slot.
    hubBillingSettings.setSubscriptionPreviousStatus(subscription.getStatus());
    hubBillingSettings.setSubscriptionCurrentPeriodEnd(Utils.getCurrentPeriodEndDate(subscription));
    hubBillingSettings.setSubscriptionQuantity(Utils.getSubscriptionQuantity(subscription));
    hubBillingSettings.setHubBillingPlan(hubBillingPlanService.getOrCreateHubBillingPlan(subscription));
    hubBillingSettingsStorage.save(hubBillingSettings);
  }

  /**
   * Does nothing when no record is found for the space, which includes a non-numeric id.
   */
  public void removeSettings(String spaceId) {
    HubBillingSettings hubBillingSettings = getSettingsBySpaceId(spaceId);
    if (hubBillingSettings != null) {
      hubBillingSettingsStorage.removeHubBillingSettings(hubBillingSettings.getId());
    }
  }

  public void updateSettings(HubBillingSettings hubBillingSettings) {
    hubBillingSettingsStorage.save(hubBillingSettings);
  }

  /**
   * Checks that the space exists, then that the user may manage it, before reading storage, so a
   * missing space reports ObjectNotFoundException even for a user without rights.
   */
  public HubBillingSettings getSettingsBySpaceId(Long spaceId,  String authenticatedUser) throws ObjectNotFoundException, IllegalAccessException {
    Space space = spaceService.getSpaceById(spaceId);
    if (space == null) {
      throw new ObjectNotFoundException("Space not found for Space Id: " + spaceId);
    }
    if(!spaceService.canManageSpace(space, authenticatedUser)) {
      throw new IllegalAccessException("User" + authenticatedUser + " is not allowed to mange space " + spaceId);
    }
    return hubBillingSettingsStorage.getHubBillingSettingsBySpaceId(spaceId);
  }

  public HubBillingSettings getSettingsBySubscriptionId(String subscriptionId) throws ObjectNotFoundException {
    return hubBillingSettingsStorage.getHubBillingSettingBySubscriptionId(subscriptionId);
  }

  /**
   * Swallows every exception, both the NumberFormatException of a non-numeric id and any storage
   * error, and returns null, so callers cannot tell a missing record from a failed lookup.
   */
  public HubBillingSettings getSettingsBySpaceId(String spaceId) {
    try {
      return hubBillingSettingsStorage.getHubBillingSettingsBySpaceId(Long.parseLong(spaceId));
    } catch (Exception e) {
      return null;
    }
  }

  public void updateSubscriptionStatus(Long billingHubId, String newSubscriptionStatus) {
    hubBillingSettingsStorage.updateSubscriptionStatus(billingHubId, newSubscriptionStatus);
  }

  /**
   * Applies a subscription change to an existing record. previousAttributes holds the fields the
   * change replaced and may be null or lack a status, in which case the previous status is treated
   * as unknown.
   */
  public void updateHuBillingSetting(HubBillingSettings hubBillingSettings, Subscription subscription, Map<String, Object> previousAttributes) {
    String previousStatus = Optional.ofNullable(previousAttributes)
                                    .map(attributes -> attributes.get("status"))
                                    .map(status -> (String) status)
                                    .orElse(null);
    String newStatus = subscription.getStatus();
    Date currentPeriodEnd = Utils.getCurrentPeriodEndDate(subscription);
    // A trial that turns active is kept as a trial: with previous status "trialing" and new status
    // "active", the stored status becomes "TRIALING" and the stored period end is kept instead of
    // the subscription's new one. Any other pair is stored as Stripe reports it.
    boolean keepTrialing = Utils.SubscriptionStatus.TRIALING.name().equalsIgnoreCase(previousStatus)
                           && Utils.SubscriptionStatus.ACTIVE.name().equalsIgnoreCase(newStatus);
    if (keepTrialing) {
      newStatus = Utils.SubscriptionStatus.TRIALING.name();
      currentPeriodEnd = hubBillingSettings.getSubscriptionCurrentPeriodEnd();
    }
    // The previous status saved here is the record's own current status, not the one taken from
    // previousAttributes.
    hubBillingSettings.setSubscriptionPreviousStatus(hubBillingSettings.getSubscriptionStatus());
    hubBillingSettings.setSubscriptionStatus(newStatus);
    hubBillingSettings.setSubscriptionCurrentPeriodEnd(currentPeriodEnd);
    hubBillingSettings.setSubscriptionQuantity(Utils.getSubscriptionQuantity(subscription));
    hubBillingSettings.setHubBillingPlan(hubBillingPlanService.getOrCreateHubBillingPlan(subscription));
    hubBillingSettingsStorage.save(hubBillingSettings);
  }

  public List<HubBillingSettings> getMeteredHubBillingSettingList() {
    return hubBillingSettingsStorage.getMeteredHubBillingSettingList();
  }

  public List<HubBillingSettings> getTieredGraduatedBillingSettingList() {
    return hubBillingSettingsStorage.getTieredGraduatedBillingSettingList();
  }

  public List<HubBillingSettings> getHubBillingSettings(){
    return hubBillingSettingsStorage.getHubBillingSettings();
  }
}
