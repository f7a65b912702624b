/*
 * Turns a verified Stripe event into changes to stored data. A subscription update refreshes the
 * hub's settings and notifies administrators when the plan changes. A paid invoice re-reads a
 * still-trialing hub's subscription from Stripe. A plan update rewrites the stored plan. When no
 * settings match a subscription id, the lookup throws ObjectNotFoundException; handleWebHookEvent
 * logs it and returns normally, so the controller still answers 200.
 */
package io.melbetro.billing.service;

import com.stripe.model.Event;
import com.stripe.model.Invoice;
import com.stripe.model.Plan;
import com.stripe.model.StripeObject;
import com.stripe.model.Subscription;
import com.stripe.net.Webhook;

import io.melbetro.billing.model.HubBilling;
import io.melbetro.billing.model.HubBillingPlan;
import io.melbetro.billing.model.HubBillingSettings;
import io.melbetro.billing.utils.Utils;
import io.melbetro.billing.utils.Utils.SubscriptionStatus;

import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Applies Stripe's webhook events to the stored billing settings and plans.
 */
@Service
public class WebhookHandlingService {

  private static final Log      LOG = ExoLogger.getLogger(WebhookHandlingService.class);

  @Autowired
  private HubBilling            hubBilling;

  @Autowired
  private HubSettingService     hubSettingService;

  @Autowired
  private HubBillingPlanService hubBillingPlanService;

  @Autowired
  private BillingService        billingService;

  /**
   * Verifies the event with the webhook secret, so a bad signature throws
   * SignatureVerificationException before anything is read. Event types not handled here, and
   * subscriptions or plans that are not stored, are logged and ignored.
   */
  public void handleWebHookEvent(String payload, String signature) throws Exception {
    // Verification runs first and throws on a bad signature, so nothing from an unverified payload
    // is ever used.
    Event event = Webhook.constructEvent(payload, signature, hubBilling.getWebHookSecretKey());
    // The deserializer gives an empty result when it cannot build the object, for example when the
    // event's API version differs from the library's; such events are only logged.
    StripeObject stripeObject = event.getDataObjectDeserializer().getObject().orElse(null);
    if (stripeObject == null) {
      LOG.warn("Unable to read the object of Stripe event {} of type {}", event.getId(), event.getType());
      return;
    }
    try {
      // Each case casts the object to the type Stripe sends for that event type.
      switch (event.getType()) {
      case "customer.subscription.updated" ->
          handleSubscriptionUpdated((Subscription) stripeObject, event.getData().getPreviousAttributes());
      case "invoice.paid" -> handleInvoicePaid((Invoice) stripeObject);
      case "plan.updated" -> handlePlanUpdated((Plan) stripeObject);
      default -> LOG.info("Ignoring Stripe event of type {}", event.getType());
      }
    } catch (ObjectNotFoundException e) {
      LOG.warn("Ignoring Stripe event of type {}: {}", event.getType(), e.getMessage());
    }
  }

  private void handleSubscriptionUpdated(Subscription subscription,
                                         Map<String, Object> previousAttributes) throws ObjectNotFoundException {
    // Throws ObjectNotFoundException when no stored settings hold this subscription id.
    HubBillingSettings hubBillingSettings = hubSettingService.getSettingsBySubscriptionId(subscription.getId());
    // Read before the update, which replaces the stored plan with the subscription's one.
    HubBillingPlan storedPlan = hubBillingSettings.getHubBillingPlan();
    // A hub with no stored plan gives null here, so any plan on the subscription counts as a
    // change.
    String storedPlanId = storedPlan == null ? null : storedPlan.getPlanId();
    hubSettingService.updateHuBillingSetting(hubBillingSettings, subscription, previousAttributes);
    Plan plan = Utils.getPlanFromSubscription(subscription);
    // Example: a stored plan of price_hub_tiered and a subscription plan of price_hub_new trigger
    // a notification, while the same id, or a subscription without items, does not.
    if (plan != null && !plan.getId().equals(storedPlanId)) {
      billingService.notifyAdminsOnPlanChange(hubBillingSettings.getSpaceId());
    }
  }

  /**
   * A paid invoice above 0 ends the trial of a hub still stored as trialing.
   */
  private void handleInvoicePaid(Invoice invoice) throws Exception {
    Invoice.Parent parent = invoice.getParent();
    // The subscription id sits under the invoice's parent subscription details; an invoice without
    // them gives null.
    String subscriptionId = parent == null || parent.getSubscriptionDetails() == null ? null
                                                                                     : parent.getSubscriptionDetails().getSubscription();
    // Skips invoices with no subscription, and those whose amount paid is null, 0 or negative,
    // such as a 0 invoice.
    if (subscriptionId == null || invoice.getAmountPaid() == null || invoice.getAmountPaid() <= 0) {
      return;
    }
    HubBillingSettings hubBillingSettings = hubSettingService.getSettingsBySubscriptionId(subscriptionId);
    // Compared ignoring case, because stored statuses appear both in Stripe's lower case and as
    // the enum's upper-case names.
    if (SubscriptionStatus.TRIALING.name().equalsIgnoreCase(hubBillingSettings.getSubscriptionStatus())) {
      // The subscription is fetched again rather than read from the invoice, so status, period end
      // and quantity reflect its current state, and the old status moves to the previous status.
      Utils.setHubSettingSubscriptionInfos(hubBillingSettings, billingService.getSubscription(subscriptionId));
      hubSettingService.updateSettings(hubBillingSettings);
    }
  }

  private void handlePlanUpdated(Plan plan) {
    HubBillingPlan hubBillingPlan = hubBillingPlanService.getHubBillingPlanByPlanId(plan.getId());
    // Only plans already stored are updated; an unknown plan is not created here.
    if (hubBillingPlan == null) {
      LOG.info("Ignoring update of plan {}, which no hub uses", plan.getId());
      return;
    }
    // Every field except the row id is overwritten from the Stripe plan, including maxOfUsers from
    // its metadata, so all settings linked to this row see the new values.
    Utils.setHubBillingPlanInfos(hubBillingPlan, plan);
    hubBillingPlanService.saveHubBillingPlan(hubBillingPlan);
  }
}
