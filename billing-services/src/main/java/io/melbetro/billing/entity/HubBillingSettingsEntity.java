/*
 * Maps one row of BILLING_HUB_SETTINGS, the billing state of one space: its Stripe customer and
 * subscription, the subscription's current and previous status, period end and quantity, and a
 * link to a stored plan row. Lombok's @Data supplies the accessors that EntityMapper uses.
 */
package io.melbetro.billing.entity;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "HubBillingSettings")
@Table(name = "BILLING_HUB_SETTINGS")
@Data
public class HubBillingSettingsEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long                 id;

  /**
   * Unique, so each space has at most one settings row, and inserting a second row for the same
   * space fails.
   */
  @Column(name = "SPACE_ID", nullable = false, unique = true)
  private Long                 spaceId;

  @Column(name = "USER_IDENTITY_ID")
  private Long                 userIdentityId;

  @Column(name = "CREATED_DATE")
  private Date                 createdDate;

  @Column(name = "UPDATED_DATE")
  private Date                 updatedDate;

  @Column(name = "CUSTOMER_ID")
  private String               customerId;

  @Column(name = "SUBSCRIPTION_ID")
  private String               subscriptionId;

  @Column(name = "SUBSCRIPTION_STATUS")
  private String               subscriptionStatus;

  @Column(name = "SUBSCRIPTION_PREVIOUS_STATUS")
  private String               subscriptionPreviousStatus;

  @Column(name = "SUBSCRIPTION_CURRENT_PERIOD_END")
  private Date                 subscriptionCurrentPeriodEnd;

  /**
   * Many settings rows can share one plan row; PLAN_ID here holds the plan row's generated ID, not
   * the Stripe plan id kept in that row.
   */
  @ManyToOne
  @JoinColumn(name = "PLAN_ID")
  private HubBillingPlanEntity plan;

  /**
   * A primitive long, so the value is always present when copied to the model.
   */
  @Column(name = "SUBSCRIPTION_QUANTITY")
  private long                 subscriptionQuantity;
}
