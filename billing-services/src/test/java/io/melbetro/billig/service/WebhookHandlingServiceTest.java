/*
 * Tests the webhook service by calling handleWebHookEvent with the payload "{}" and a fixed
 * signature while Stripe's static Webhook.constructEvent is mocked to return a scripted Event or
 * to throw. Each test stubs the event type and the object its deserializer yields, then verifies
 * which write on a mocked collaborator happened and how many times. Static mocks are opened in
 * try-with-resources, so their stubs apply only inside that block and are released afterwards. The
 * secret-key stub and the eq matchers on constructEvent must agree, or the static stub returns
 * null instead of the event.
 */
package io.melbetro.billig.service;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.when;

import com.google.api.client.util.Maps;
import com.stripe.exception.SignatureVerificationException;
import com.stripe.model.Event;
import com.stripe.model.EventDataObjectDeserializer;
import com.stripe.model.Invoice;
import com.stripe.model.Plan;
import com.stripe.model.Subscription;
import com.stripe.net.Webhook;

import io.melbetro.billing.model.HubBilling;
import io.melbetro.billing.model.HubBillingPlan;
import io.melbetro.billing.model.HubBillingSettings;
import io.melbetro.billing.service.BillingService;
import io.melbetro.billing.service.HubBillingPlanService;
import io.melbetro.billing.service.HubSettingService;
import io.melbetro.billing.service.WebhookHandlingService;
import io.melbetro.billing.utils.Utils;
import io.melbetro.billing.utils.Utils.SubscriptionStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.Assert;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only WebhookHandlingService is built into the context, so every dependency it injects has to be
 * supplied by one of the MockitoBean fields below.
 */
@SpringBootTest(classes = WebhookHandlingService.class)
@ExtendWith(MockitoExtension.class)
public class WebhookHandlingServiceTest {

  /**
   * Each test stubs getWebHookSecretKey to SECRET_KEY, and the constructEvent stubs match only
   * when that same value is passed as the secret.
   */
  @MockitoBean
  private HubBilling hubBilling;

  @MockitoBean
  HubSettingService hubSettingService;

  @MockitoBean
  private HubBillingPlanService hubBillingPlanService;

  @MockitoBean
  private BillingService billingService;

  @Autowired
  private WebhookHandlingService webhookHandlingService;

  /**
   * These values must equal the ones used in the eq matchers on constructEvent, including the
   * literal strings in the first test.
   */
  private static final String SIGNATURE = "test-signature";
  private static final String SECRET_KEY = "whsec_test";
  private static final String SUBSCRIPTION_ID = "sub_12345";

  @Test
  public void testHandleSubscriptionUpdatedEvent_success() throws Exception {
    // A real Subscription is used here rather than a mock, so its id and status are actual field
    // values.
    Subscription subscription = new Subscription();
    subscription.setId(SUBSCRIPTION_ID);
    subscription.setStatus("active");

    Event event = Mockito.mock(Event.class);
    EventDataObjectDeserializer deserializer = Mockito.mock(EventDataObjectDeserializer.class);

    Event.Data eventData = mock(Event.Data.class);
    // The handler receives an empty previous-attributes map rather than null, which the anyMap
    // matcher in the verify below still accepts.
    when(eventData.getPreviousAttributes()).thenReturn(new HashMap<>());
    when(event.getData()).thenReturn(eventData);

    Mockito.when(event.getType()).thenReturn("customer.subscription.updated");
    Mockito.when(event.getDataObjectDeserializer()).thenReturn(deserializer);
    Mockito.when(deserializer.getObject()).thenReturn(Optional.of(subscription));
    Mockito.when(hubBilling.getWebHookSecretKey()).thenReturn(SECRET_KEY);
    HubBillingSettings hubBillingSettings = mock(HubBillingSettings.class);
    HubBillingPlan hubBillingPlan = mock(HubBillingPlan.class);
    Mockito.when(hubBillingSettings.getHubBillingPlan()).thenReturn(hubBillingPlan);

    // The hub plan id and the plan id returned by the mocked Utils are both "planId", so the two
    // plans compare as the same plan.
    Mockito.when(hubBillingPlan.getPlanId()).thenReturn("planId");
    Plan plan = mock(Plan.class);
    Mockito.when(plan.getId()).thenReturn("planId");
    Mockito.when(hubSettingService.getSettingsBySubscriptionId(SUBSCRIPTION_ID)).thenReturn(hubBillingSettings);

    // Both static mocks share one try block: Webhook supplies the event, and Utils supplies the
    // plan; any Utils static method left unstubbed returns Mockito's default value inside this
    // block.
    try (MockedStatic<Webhook> mockedWebHook = mockStatic(Webhook.class);
        MockedStatic<Utils> mockedUtils = Mockito.mockStatic(Utils.class)) {
      mockedWebHook.when(() -> Webhook.constructEvent(Mockito.any(),
                                                      Mockito.eq("test-signature"),
                                                      Mockito.eq("whsec_test")))
                   .thenReturn(event);
      mockedUtils.when(() -> Utils.getPlanFromSubscription(Mockito.any(Subscription.class))).thenReturn(plan);
      webhookHandlingService.handleWebHookEvent("{}", SIGNATURE);

      // Exactly one settings update must follow a subscription-updated event; the any matchers
      // accept whatever settings, subscription and map the service passes.
      Mockito.verify(hubSettingService, times(1)).updateHuBillingSetting(any(HubBillingSettings.class),
                                                                         any(Subscription.class),
                                                                         anyMap());
    }
  }

  /**
   * A failed signature check must stop processing before any event type is examined.
   */
  @Test
  void testHandleSubscriptionUpdatedEvent_fail() throws Exception {
    Mockito.when(hubBilling.getWebHookSecretKey()).thenReturn(SECRET_KEY);

    try (MockedStatic<Webhook> mocked = mockStatic(Webhook.class)) {
      mocked.when(() -> Webhook.constructEvent(Mockito.any(),
                                               Mockito.eq(SIGNATURE),
                                               Mockito.eq(SECRET_KEY)))
            .thenThrow(new SignatureVerificationException("Invalid signature", SIGNATURE));

      // The exception from constructEvent is expected to reach the caller unchanged rather than
      // being caught inside the service.
      Assert.assertThrows(SignatureVerificationException.class,
                          () -> webhookHandlingService.handleWebHookEvent("{}", SIGNATURE));
      // Zero calls confirm that no settings were written once verification had failed.
      Mockito.verify(hubSettingService, times(0)).updateHuBillingSetting(any(HubBillingSettings.class),
                                                                         any(Subscription.class),
                                                                         anyMap());
    }
  }

  @Test
  public void testHandleInvoiceUpdatedEvent_success() throws Exception {
    // The subscription id is reached through the chain invoice, then parent, then subscription
    // details, so each step is stubbed to return the next mock.
    Invoice invoice = mock(Invoice.class);
    Invoice.Parent invoiceParent = mock(Invoice.Parent.class);
    Invoice.Parent.SubscriptionDetails subscriptionDetails = mock(Invoice.Parent.SubscriptionDetails.class);

    Mockito.when(invoice.getParent()).thenReturn(invoiceParent);
    Mockito.when(invoiceParent.getSubscriptionDetails()).thenReturn(subscriptionDetails);
    // The paid amount is stubbed to 2, a non-zero value.
    Mockito.when(invoice.getAmountPaid()).thenReturn(2l);

    Mockito.when(subscriptionDetails.getSubscription()).thenReturn(SUBSCRIPTION_ID);

    Event event = mock(Event.class);
    EventDataObjectDeserializer deserializer = Mockito.mock(EventDataObjectDeserializer.class);

    Mockito.when(event.getType()).thenReturn("invoice.paid");
    Mockito.when(event.getDataObjectDeserializer()).thenReturn(deserializer);
    Mockito.when(deserializer.getObject()).thenReturn(Optional.of(invoice));

    Mockito.when(hubBilling.getWebHookSecretKey()).thenReturn(SECRET_KEY);

    HubBillingSettings hubBillingSettings = Mockito.mock(HubBillingSettings.class);
    // The stored settings report TRIALING as their subscription status before the invoice is
    // handled.
    Mockito.when(hubBillingSettings.getSubscriptionStatus()).thenReturn(SubscriptionStatus.TRIALING.name());

    // anyString lets any subscription id taken from the invoice match, not only SUBSCRIPTION_ID.
    Mockito.when(hubSettingService.getSettingsBySubscriptionId(anyString())).thenReturn(hubBillingSettings);
    Subscription subscription = mock(Subscription.class);
    // The service can fetch a subscription through billingService, and this stub returns a mock
    // subscription for any id.
    Mockito.when(billingService.getSubscription(anyString())).thenReturn(subscription);

    try (MockedStatic<Webhook> mocked = mockStatic(Webhook.class)) {
      mocked.when(() -> Webhook.constructEvent(Mockito.any(),
                                               Mockito.eq(SIGNATURE),
                                               Mockito.eq(SECRET_KEY)))
            .thenReturn(event);
      webhookHandlingService.handleWebHookEvent("{}", SIGNATURE);

      // A paid invoice must lead to exactly one updateSettings call on the settings found for its
      // subscription.
      Mockito.verify(hubSettingService, times(1)).updateSettings(any(HubBillingSettings.class));
    }
  }

  @Test
  public void testHandlePlanUpdatedEvent_success() throws Exception {
    Plan plan = Mockito.mock(Plan.class);
    when(plan.getId()).thenReturn("plan_id");
    // The plan has no meter, a product id and metadata that sets maxOfUsers to the string "10".
    when(plan.getMeter()).thenReturn(null);
    when(plan.getProduct()).thenReturn("product_id");
    // Maps.newHashMap returns a mutable HashMap, so entries can be added before it is handed to
    // the stub.
    Map<String, String> metadata = Maps.newHashMap();
    metadata.put("maxOfUsers", "10");
    when(plan.getMetadata()).thenReturn(metadata);

    Event event = mock(Event.class);
    EventDataObjectDeserializer deserializer = Mockito.mock(EventDataObjectDeserializer.class);

    Mockito.when(event.getType()).thenReturn("plan.updated");
    Mockito.when(event.getDataObjectDeserializer()).thenReturn(deserializer);
    Mockito.when(deserializer.getObject()).thenReturn(Optional.of(plan));
    Mockito.when(hubBilling.getWebHookSecretKey()).thenReturn(SECRET_KEY);

    HubBillingPlan hubBillingPlan = mock(HubBillingPlan.class);
    // The stored hub plan is looked up by the id the Stripe plan reports, "plan_id", so that id
    // must match the getId stub above.
    Mockito.when(hubBillingPlanService.getHubBillingPlanByPlanId("plan_id")).thenReturn(hubBillingPlan);

    try (MockedStatic<Webhook> mocked = mockStatic(Webhook.class)) {
      mocked.when(() -> Webhook.constructEvent(Mockito.any(),
                                               Mockito.eq(SIGNATURE),
                                               Mockito.eq(SECRET_KEY)))
            .thenReturn(event);

      webhookHandlingService.handleWebHookEvent("{}", SIGNATURE);
      // A plan-updated event must end in exactly one save of a HubBillingPlan.
      Mockito.verify(hubBillingPlanService, times(1)).saveHubBillingPlan(any(HubBillingPlan.class));
    }
  }

}
