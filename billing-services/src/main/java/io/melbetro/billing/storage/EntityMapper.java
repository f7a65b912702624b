/*
 * Converts between JPA entities and plain models, field by field in both directions, for plans and
 * hub settings; copying settings carries their plan along through the plan methods. The id is
 * copied as well, so a model with an id becomes an entity that save updates, and one without
 * becomes a new row. Three of the four methods return null for null input.
 */
package io.melbetro.billing.storage;

import io.melbetro.billing.entity.HubBillingPlanEntity;
import io.melbetro.billing.entity.HubBillingSettingsEntity;
import io.melbetro.billing.model.HubBillingPlan;
import io.melbetro.billing.model.HubBillingSettings;

/**
 * Copies billing settings and plans between their entities and models; null maps to null.
 */
public class EntityMapper {

  private EntityMapper() {
  }

  public static HubBillingPlan fromEntity(HubBillingPlanEntity entity) {
    if (entity == null) {
      return null;
    }
    // The constructor is positional and must follow HubBillingPlan's field order; swapping two of
    // the String arguments would still compile but would mix up their values.
    return new HubBillingPlan(entity.getId(),
                              entity.getPlanId(),
                              entity.getProductId(),
                              entity.getMeterId(),
                              entity.getBillingScheme(),
                              entity.getTiersMode(),
                              entity.getMaxOfUsers());
  }

  public static HubBillingPlanEntity toEntity(HubBillingPlan plan) {
    if (plan == null) {
      return null;
    }
    HubBillingPlanEntity entity = new HubBillingPlanEntity();
    // A null id makes the DAO's save insert a new row, while a set id makes it update that row.
    entity.setId(plan.getId());
    entity.setPlanId(plan.getPlanId());
    entity.setProductId(plan.getProductId());
    entity.setMeterId(plan.getMeterId());
    entity.setBillingScheme(plan.getBillingScheme());
    entity.setTiersMode(plan.getTiersMode());
    entity.setMaxOfUsers(plan.getMaxOfUsers());
    return entity;
  }

  public static HubBillingSettings fromEntity(HubBillingSettingsEntity entity) {
    if (entity == null) {
      return null;
    }
    // Positional, like the plan constructor. The nested plan goes through the plan method, so
    // settings without a plan give a null plan.
    return new HubBillingSettings(entity.getId(),
                                  entity.getSpaceId(),
                                  entity.getUserIdentityId(),
                                  entity.getCreatedDate(),
                                  entity.getUpdatedDate(),
                                  entity.getCustomerId(),
                                  entity.getSubscriptionId(),
                                  entity.getSubscriptionStatus(),
                                  entity.getSubscriptionPreviousStatus(),
                                  entity.getSubscriptionCurrentPeriodEnd(),
                                  fromEntity(entity.getPlan()),
                                  entity.getSubscriptionQuantity());
  }

  /**
   * Unlike the other three methods, this one has no null check, so the settings argument must not
   * be null.
   */
  public static HubBillingSettingsEntity toEntity(HubBillingSettings settings) {
    HubBillingSettingsEntity entity = new HubBillingSettingsEntity();
    entity.setId(settings.getId());
    entity.setSpaceId(settings.getSpaceId());
    entity.setUserIdentityId(settings.getUserIdentityId());
    entity.setCreatedDate(settings.getCreatedDate());
    entity.setUpdatedDate(settings.getUpdatedDate());
    entity.setCustomerId(settings.getCustomerId());
    entity.setSubscriptionId(settings.getSubscriptionId());
    entity.setSubscriptionStatus(settings.getSubscriptionStatus());
    entity.setSubscriptionPreviousStatus(settings.getSubscriptionPreviousStatus());
    entity.setSubscriptionCurrentPeriodEnd(settings.getSubscriptionCurrentPeriodEnd());
    // The plan entity is rebuilt with the plan's id, and that id is what the relation's PLAN_ID
    // column points at.
    entity.setPlan(toEntity(settings.getHubBillingPlan()));
    entity.setSubscriptionQuantity(settings.getSubscriptionQuantity());
    return entity;
  }
}
