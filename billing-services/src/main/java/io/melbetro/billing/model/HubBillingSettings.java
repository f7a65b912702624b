/*
 * Lombok data holder for one space's billing state: customer and subscription identifiers, current
 * and previous subscription status, period end, linked plan and quantity.
 */
package io.melbetro.billing.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class HubBillingSettings {

  private Long              id;

  private Long              spaceId;

  private Long              userIdentityId;

  private Date              createdDate;

  private Date              updatedDate;

  private String            customerId;

  private String            subscriptionId;

  private String            subscriptionStatus;

  private String            subscriptionPreviousStatus;

  private Date              subscriptionCurrentPeriodEnd;

  private HubBillingPlan    hubBillingPlan;

  /**
   * This is a primitive long, so it reads 0 rather than null when unset.
   */
  private long              subscriptionQuantity;
}
