/*
 * Spring Data JPA repository for per-space billing settings, offering derived lookups by space or
 * subscription and two filters on the linked plan.
 */
package io.melbetro.billing.dao;

import io.melbetro.billing.entity.HubBillingSettingsEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface HubBillingSettingsDAO extends JpaRepository<HubBillingSettingsEntity, Long> {

  HubBillingSettingsEntity findBySpaceId(Long spaceId);

  HubBillingSettingsEntity findBySubscriptionId(String subscriptionId);

  /**
   * The Plan_MeterId property path follows the plan association and keeps settings whose plan has
   * a meter.
   */
  List<HubBillingSettingsEntity> findByPlan_MeterIdIsNotNull();

  /**
   * The JPQL compares literal strings, so plan values must equal 'tiered' and 'graduated' exactly.
   */
  @Query(
    "SELECT s FROM HubBillingSettings s JOIN s.plan p WHERE p.billingScheme = 'tiered' AND p.tiersMode = 'graduated'"
  )
  List<HubBillingSettingsEntity> findAllByTieredGraduatedPlan();
}
