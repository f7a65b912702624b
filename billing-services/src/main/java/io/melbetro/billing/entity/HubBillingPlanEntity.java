/*
 * Maps one row of BILLING_HUB_PLANS, a billing plan a hub can be on; Lombok's @Data supplies the
 * getters and setters that EntityMapper copies to and from the HubBillingPlan model.
 */
package io.melbetro.billing.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "HubBillingPlan")
@Table(name = "BILLING_HUB_PLANS")
@Data
public class HubBillingPlanEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long   id;

  /**
   * The unique constraint allows at most one row per plan id, so a lookup by plan id finds one row
   * or none.
   */
  @Column(name = "PLAN_ID", nullable = false, unique = true)
  private String planId;

  @Column(name = "PRODUCT_ID")
  private String productId;

  @Column(name = "METER_ID")
  private String meterId;

  @Column(name = "BILLING_SCHEME")
  private String billingScheme;

  @Column(name = "TIERS_MODE")
  private String tiersMode;

  @Column(name = "MAX_OF_USERS")
  private Long   maxOfUsers;
}
