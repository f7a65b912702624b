/*
 * Stores hub billing settings through HubBillingSettingsDAO and returns models built by
 * EntityMapper, so callers never hold entities. A lookup by space returns null when nothing
 * matches, but a lookup by subscription throws ObjectNotFoundException, which the webhook handling
 * uses to ignore events about unknown subscriptions.
 */
package io.melbetro.billing.storage;

import io.melbetro.billing.dao.HubBillingSettingsDAO;
import io.melbetro.billing.entity.HubBillingSettingsEntity;
import io.melbetro.billing.model.HubBillingSettings;

import java.util.Date;
import java.util.List;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class HubBillingSettingsStorage {

  private final HubBillingSettingsDAO hubBillingSettingsDAO;

  public HubBillingSettingsStorage(HubBillingSettingsDAO hubBillingSettingsDAO) {
    this.hubBillingSettingsDAO = hubBillingSettingsDAO;
  }

  /**
   * Creates the settings when they have no id, else replaces the stored ones; the updated date is
   * set to now.
   */
  public HubBillingSettings save(HubBillingSettings hubBillingSettings) {
    // The date is set on the caller's object before mapping, so the caller's model also carries
    // the new updated date.
    hubBillingSettings.setUpdatedDate(new Date());
    // The result is built from the saved entity, so on creation it carries the generated id that
    // the argument lacks.
    return EntityMapper.fromEntity(hubBillingSettingsDAO.save(EntityMapper.toEntity(hubBillingSettings)));
  }

  public void removeHubBillingSettings(Long id) {
    hubBillingSettingsDAO.deleteById(id);
  }

  /**
   * Null when the space has no billing settings.
   */
  public HubBillingSettings getHubBillingSettingsBySpaceId(Long spaceId) {
    return EntityMapper.fromEntity(hubBillingSettingsDAO.findBySpaceId(spaceId));
  }

  public HubBillingSettings getHubBillingSettingBySubscriptionId(String subscriptionId) throws ObjectNotFoundException {
    HubBillingSettingsEntity entity = hubBillingSettingsDAO.findBySubscriptionId(subscriptionId);
    if (entity == null) {
      throw new ObjectNotFoundException("No hub billing settings found for subscription " + subscriptionId);
    }
    return EntityMapper.fromEntity(entity);
  }

  /**
   * The stored status becomes the previous status.
   */
  public void updateSubscriptionStatus(Long id, String subscriptionStatus) {
    // Works on the entity directly rather than through save(HubBillingSettings), so only the
    // status, previous status and updated date change; an unknown id changes nothing.
    hubBillingSettingsDAO.findById(id).ifPresent(entity -> {
      // The order matters, because the old status must be copied before it is overwritten. For
      // example, a stored trialing followed by a new past_due leaves previous trialing and current
      // past_due.
      entity.setSubscriptionPreviousStatus(entity.getSubscriptionStatus());
      entity.setSubscriptionStatus(subscriptionStatus);
      entity.setUpdatedDate(new Date());
      hubBillingSettingsDAO.save(entity);
    });
  }

  public List<HubBillingSettings> getMeteredHubBillingSettingList() {
    // A derived query through the plan relation that returns settings whose plan has a non-null
    // meter id.
    return hubBillingSettingsDAO.findByPlan_MeterIdIsNotNull().stream().map(EntityMapper::fromEntity).toList();
  }

  public List<HubBillingSettings> getTieredGraduatedBillingSettingList() {
    return hubBillingSettingsDAO.findAllByTieredGraduatedPlan().stream().map(EntityMapper::fromEntity).toList();
  }

  /**
   * Loads every row into memory at once.
   */
  public List<HubBillingSettings> getHubBillingSettings() {
    return hubBillingSettingsDAO.findAll().stream().map(EntityMapper::fromEntity).toList();
  }
}
