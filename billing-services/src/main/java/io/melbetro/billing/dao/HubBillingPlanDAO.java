/*
 * Spring Data JPA repository for billing plan entities with Long keys.
 */
package io.melbetro.billing.dao;

import io.melbetro.billing.entity.HubBillingPlanEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HubBillingPlanDAO extends JpaRepository<HubBillingPlanEntity, Long> {

  /**
   * Returns null when no plan has this identifier.
   */
  HubBillingPlanEntity findByPlanId(String planId);

}
