package io.melbetro.billing.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Model counterpart of the plan entity, carrying the same fields.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class HubBillingPlan {

  private Long    id;

  /**
   * The id of the Stripe plan.
   */
  private String  planId;

  private String  productId;

  /**
   * Null when the plan is not billed by a usage meter.
   */
  private String  meterId;

  private String  billingScheme;

  private String  tiersMode;

  /**
   * From the plan's "maxOfUsers" metadata; null when the plan has none.
   */
  private Long    maxOfUsers;
}
