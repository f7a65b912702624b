package io.melbetro.billing.service;

import com.stripe.model.Plan;
import com.stripe.model.Subscription;

import io.melbetro.billing.dao.HubBillingPlanDAO;
import io.melbetro.billing.model.HubBillingPlan;
import io.melbetro.billing.storage.EntityMapper;
import io.melbetro.billing.utils.Utils;

import org.springframework.stereotype.Service;

/**
 * Keeps one stored plan per Stripe plan id.
 */
@Service
public class HubBillingPlanService {

  private final HubBillingPlanDAO hubBillingPlanDAO;

  public HubBillingPlanService(HubBillingPlanDAO hubBillingPlanDAO) {
    this.hubBillingPlanDAO = hubBillingPlanDAO;
  }

  /**
   * The stored plan of the subscription's first item, stored first from the Stripe plan when
   * missing; null when the subscription has no plan.
   */
  public HubBillingPlan getOrCreateHubBillingPlan(Subscription subscription) {
    Plan plan = Utils.getPlanFromSubscription(subscription);
    if (plan == null) {
      return null;
    }
    HubBillingPlan hubBillingPlan = getHubBillingPlanByPlanId(plan.getId());
    if (hubBillingPlan == null) {
      hubBillingPlan = new HubBillingPlan();
      Utils.setHubBillingPlanInfos(hubBillingPlan, plan);
      hubBillingPlan = saveHubBillingPlan(hubBillingPlan);
    }
    return hubBillingPlan;
  }

  /**
   * Null when no stored plan has this Stripe plan id.
   */
  public HubBillingPlan getHubBillingPlanByPlanId(String planId) {
    return EntityMapper.fromEntity(hubBillingPlanDAO.findByPlanId(planId));
  }

  public HubBillingPlan saveHubBillingPlan(HubBillingPlan hubBillingPlan) {
    return EntityMapper.fromEntity(hubBillingPlanDAO.save(EntityMapper.toEntity(hubBillingPlan)));
  }
}
