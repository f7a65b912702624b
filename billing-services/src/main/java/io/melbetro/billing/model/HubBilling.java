/*
 * Spring component bound to properties under the melbetro.billing prefix, holding the billing
 * switch, the API and webhook keys, the space template ids and the Stripe API base URL.
 */
package io.melbetro.billing.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "melbetro.billing")
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class HubBilling {

  /**
   * Stays false when the property is absent.
   */
  private boolean      enabled;

  private String       secretKey;

  private String       webHookSecretKey;

  private List<Long>   spaceTemplateIds;

  /**
   * The base URL of Stripe's API.
   */
  private String       apiBase = "https://api.stripe.com";

}
