/*
 * Runs the billing application end to end on a random port, with an in-memory H2 database, billing
 * enabled, and the Stripe API base pointed at a local StripeStub server loaded from catalog.json.
 * Templates 1, 2 and 3 map to price_hub_per_unit, price_hub_tiered and price_hub_metered; only
 * template 1 has trial days, and other template ids are not billed. The tests share the database,
 * the stub and the mail folder, so each test creates its own named spaces and reads only the
 * newest mail.
 */
package io.melbetro.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stripe.Stripe;
import com.stripe.model.Subscription;
import com.stripe.net.Webhook;

import io.melbetro.billing.model.HubBillingSettings;
import io.melbetro.billing.scheduling.task.HubMembersUsageReportJob;
import io.melbetro.billing.scheduling.task.HubSubscriptionsImportInformationJob;
import io.melbetro.billing.service.BillingService;
import io.melbetro.billing.service.HubSettingService;
import io.melbetro.stub.stripe.StripeStub;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.service.LayoutService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts BillingApplication in the host stand-in, on H2 in memory, with billing pointed at a Stripe
 * stand-in, and drives each job through HTTP as users do.
 */
@SpringBootTest(classes = BillingApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
    "spring.datasource.url=jdbc:h2:mem:billing;DB_CLOSE_DELAY=-1", "portal.mail.folder=target/test-mails",
    "melbetro.billing.enabled=true", "melbetro.billing.secretKey=sk_test", "melbetro.billing.webHookSecretKey=whsec_test",
    "melbetro.billing.spaceTemplateIds=1,2,3", "melbetro.billing.template.1.priceId=price_hub_per_unit",
    "melbetro.billing.template.1.trialDays=14", "melbetro.billing.template.2.priceId=price_hub_tiered",
    "melbetro.billing.template.3.priceId=price_hub_metered" })
class BillingApplicationTest {

  // Basic-auth credentials for the three users that call signs in as; passing a null user sends no
  // Authorization header.
  private static final Map<String, String> PASSWORDS = Map.of("root", "gtn", "john", "john123", "mary", "mary123");

  // Static because @DynamicPropertySource runs before the context exists; tests later read its
  // port and recorded meter events.
  private static StripeStub                stripe;

  @LocalServerPort
  private int                              port;

  @Autowired
  private HubSettingService                hubSettingService;

  @Autowired
  private BillingService                   billingService;

  @Autowired
  private LayoutService                    layoutService;

  @DynamicPropertySource
  static void startStripeStandIn(DynamicPropertyRegistry registry) throws Exception {
    // Port 0 lets the stub pick a free port, which is then registered as melbetro.billing.apiBase
    // so that billing calls reach the stub.
    stripe = new StripeStub(0, new InputStreamReader(StripeStub.class.getResourceAsStream("/catalog.json")));
    registry.add("melbetro.billing.apiBase", () -> "http://localhost:" + stripe.getPort());
  }

  @Test
  void spaceFromBillableTemplateIsSubscribed() throws Exception {
    HubBillingSettings settings = settings(createSpace("Sales", 1, "mary"));
    // Template 1 has a trialDays setting, so the new subscription is trialing, with quantity 1.
    assertEquals("trialing", settings.getSubscriptionStatus());
    assertEquals(1, settings.getSubscriptionQuantity());
    // The value 10 comes from the maxOfUsers metadata of the catalog plan behind
    // price_hub_per_unit.
    assertEquals(10L, settings.getHubBillingPlan().getMaxOfUsers());
    // Requiring more than 13 days leaves a day of slack against the 14 trial days. For example, a
    // space created at time T ends at T plus 14 days, which passes the check against T plus 13
    // days.
    assertTrue(settings.getSubscriptionCurrentPeriodEnd().getTime() > System.currentTimeMillis() + 13 * 86400000L);
    // Template 9 is not in spaceTemplateIds, so the listener returns early and the space gets no
    // settings.
    assertNull(settings(createSpace("Free", 9, "mary")));
  }

  @Test
  void managerOpensPortalAndCancels() throws Exception {
    long spaceId = createSpace("Marketing", 1, "mary");
    // The member is refused with 403, while the creating user gets a URL on the stub's host.
    assertEquals(403, call("GET", "/billing/customer-portal/" + spaceId, "mary", "").statusCode());
    assertTrue(call("GET", "/billing/customer-portal/" + spaceId, "john", "").body().startsWith("http://localhost:" + stripe.getPort()));
    assertEquals(403, call("DELETE", "/billing/subscription/" + spaceId + "/cancel", "mary", "").statusCode());
    assertEquals(204, call("DELETE", "/billing/subscription/" + spaceId + "/cancel", "john", "").statusCode());
    // The canceled status is stored in upper case here, while statuses from Stripe are stored in
    // lower case.
    assertEquals("CANCELED", settings(spaceId).getSubscriptionStatus());
    String mail = lastMail();
    assertTrue(mail.contains("To: root@melbetro.local") && mail.contains("Subject: A hub subscription was canceled"));
    assertTrue(mail.contains("Hello Root Root") && mail.contains("/portal/permlink/space/" + spaceId + "\">Marketing</a>"));
    // A leftover dollar sign or brace would mean a template placeholder was not filled in.
    assertFalse(mail.contains("$") || mail.contains("{"));
  }

  @Test
  void memberAsksForStatusMails() throws Exception {
    long spaceId = createSpace("Support", 1, "mary");
    // root is not a member of this space, so it gets 403 even though it holds the administrators
    // role.
    assertEquals(403, call("POST", "/billing/notify/subscription-status/" + spaceId, "root", "").statusCode());
    assertEquals(204, call("POST", "/billing/notify/subscription-status/" + spaceId, "mary", "").statusCode());
    assertTrue(lastMail().contains("Subject: Your hub trial is ending"));
    call("POST", "/billing/notify/subscription-status/" + spaceId + "?maxOfUsersExceeded=true", "mary", "");
    // With maxOfUsersExceeded=true, the mail goes to the creating user and uses the users-limit
    // subject.
    assertTrue(lastMail().contains("To: john@melbetro.local") && lastMail().contains("Subject: Your hub has reached its users limit"));
    // Sets past_due directly through the service, without going through Stripe, to reach the
    // expired-trial mail.
    hubSettingService.updateSubscriptionStatus(settings(spaceId).getId(), "past_due");
    call("POST", "/billing/notify/subscription-status/" + spaceId, "mary", "");
    assertTrue(lastMail().contains("Subject: Your hub trial has expired"));
    call("DELETE", "/billing/subscription/" + spaceId + "/cancel", "john", "");
    call("POST", "/billing/notify/subscription-status/" + spaceId, "mary", "");
    // Once the hub is canceled, the notification becomes a reminder sent from the member's own
    // address.
    assertTrue(lastMail().contains("From: mary@melbetro.local") && lastMail().contains("Mary Williams</a></strong> reminds you"));
  }

  @Test
  void administratorEnablesExistingSpace() throws Exception {
    long spaceId = createSpace("Legal", 9, "mary");
    String enable = "/billing/enable/" + spaceId + "?priceId=price_hub_metered&spaceManager=john";
    // A caller without the administrators role is rejected by @Secured with 403.
    assertEquals(403, call("POST", enable, "john", "").statusCode());
    // An unknown price id gives 400 through the controller's bad-request handler.
    assertEquals(400, call("POST", enable.replace("price_hub_metered", "price_unknown"), "root", "").statusCode());
    assertEquals(200, call("POST", enable, "root", "").statusCode());
    // A second enable on an already billed space also gives 400.
    assertEquals(400, call("POST", enable, "root", "").statusCode());
    String customerId = settings(spaceId).getCustomerId();
    assertEquals("mtr_hub_members", settings(spaceId).getHubBillingPlan().getMeterId());
    // A canceled hub is enabled again on its customer, and its layout keeps one restriction.
    call("DELETE", "/billing/subscription/" + spaceId + "/cancel", "john", "");
    assertEquals(200, call("POST", enable, "root", "").statusCode());
    // Enabling again after a cancel reuses the Stripe customer stored the first time.
    assertEquals(customerId, settings(spaceId).getCustomerId());
    List<Object> layout = layoutService.getPortalConfig(new SiteKey(SiteType.GROUP, "/spaces/legal")).getPortalLayout().getChildren();
    assertEquals(1, layout.size());
    assertEquals("billing/HubSubscriptionRestriction", ((Application) layout.get(0)).getState().getContentId());
  }

  @Test
  void importsRefreshSettingsFromStripe(@Autowired HubSubscriptionsImportInformationJob importJob) throws Exception {
    long spaceId = createSpace("Imports", 2, "mary");
    String subscriptionId = settings(spaceId).getSubscriptionId();
    // Changes the quantity on the stub only; the stored quantity changes only once an import reads
    // it back.
    billingService.updateSubscriptionQuantity(subscriptionId, 4);
    assertEquals(403, call("POST", "/billing/import/" + spaceId, "mary", "").statusCode());
    assertEquals(204, call("POST", "/billing/import/" + spaceId, "john", "").statusCode());
    assertEquals(4, settings(spaceId).getSubscriptionQuantity());
    billingService.updateSubscriptionQuantity(subscriptionId, 6);
    // Calls the import job's method directly, covering the all-hubs path without waiting for a
    // schedule.
    importJob.importHubSubscriptionsInformation();
    assertEquals(6, settings(spaceId).getSubscriptionQuantity());
  }

  @Test
  void signedSubscriptionUpdateIsApplied() throws Exception {
    long spaceId = createSpace("Finance", 2, "mary");
    // Starts from the stub's current JSON for the subscription, so the event object is complete,
    // then edits its status, quantity and plan id.
    JsonObject subscription = JsonParser.parseString(stripeGet("/v1/subscriptions/" + settings(spaceId).getSubscriptionId()))
                                        .getAsJsonObject();
    subscription.addProperty("status", "past_due");
    JsonObject item = subscription.getAsJsonObject("items").getAsJsonArray("data").get(0).getAsJsonObject();
    item.addProperty("quantity", 7);
    item.getAsJsonObject("plan").addProperty("id", "price_hub_new");
    // Builds a Stripe event envelope with the library's API_VERSION, so the object deserializes;
    // previous_attributes records that the status was incomplete.
    String payload = "{\"id\":\"evt_1\",\"object\":\"event\",\"api_version\":\"" + Stripe.API_VERSION
        + "\",\"type\":\"customer.subscription.updated\",\"data\":{\"object\":" + subscription
        + ",\"previous_attributes\":{\"status\":\"incomplete\"}}}";
    long now = Webhook.Util.getTimeNow();
    // Follows Stripe's signature format: an HMAC-SHA256 of the timestamp, a dot and the payload,
    // keyed with the webhook secret set in the test properties.
    String signature = "t=" + now + ",v1=" + Webhook.Util.computeHmacSha256("whsec_test", now + "." + payload);
    // A wrong v1 value fails verification, so the request gets 400 and the stored status stays
    // unchanged.
    assertEquals(400, call("POST", "/billing/webhook", null, payload, "Stripe-Signature", "t=" + now + ",v1=00").statusCode());
    assertEquals("incomplete", settings(spaceId).getSubscriptionStatus());
    assertEquals(200, call("POST", "/billing/webhook", null, payload, "Stripe-Signature", signature).statusCode());
    HubBillingSettings settings = settings(spaceId);
    assertEquals("past_due", settings.getSubscriptionStatus());
    assertEquals(7, settings.getSubscriptionQuantity());
    // The new plan id differs from the stored one, so the handler also sends the plan-change mail
    // checked next.
    assertEquals("price_hub_new", settings.getHubBillingPlan().getPlanId());
    assertTrue(lastMail().contains("Subject: A hub plan has changed"));
  }

  @Test
  void trialingHubStaysTrialingWhenStripeSaysActive() throws Exception {
    HubBillingSettings settings = settings(createSpace("Trial", 1, "mary"));
    long trialEnd = settings.getSubscriptionCurrentPeriodEnd().getTime();
    Subscription subscription = billingService.getSubscription(settings.getSubscriptionId());
    subscription.setStatus("active");
    // Stripe timestamps are in seconds, so trialEnd / 1000 + 86400 is one day past the stored
    // trial end.
    subscription.getItems().getData().get(0).setCurrentPeriodEnd(trialEnd / 1000 + 86400);
    // The previous status is trialing while Stripe now says active, and the checks that follow
    // expect the stored status and period end to stay unchanged.
    hubSettingService.updateHuBillingSetting(settings, subscription, Map.of("status", "trialing"));
    assertEquals("TRIALING", settings(settings.getSpaceId()).getSubscriptionStatus());
    assertEquals(trialEnd, settings(settings.getSpaceId()).getSubscriptionCurrentPeriodEnd().getTime());
  }

  @Test
  void usageJobBillsMeteredAndTieredHubsForTheirMembers(@Autowired HubMembersUsageReportJob usageJob) throws Exception {
    // Each hub has two listed members plus the creating user, so each has 3 members.
    long metered = createSpace("Metered", 3, "mary,root");
    long tiered = createSpace("Tiered", 2, "mary,root");
    long perUnit = createSpace("PerUnit", 1, "mary,root");
    usageJob.reportHubMembersUsage();
    // The metered hub must have sent a meter event carrying its customer id and the member count,
    // 3, as a string.
    assertTrue(stripe.getMeterEvents()
                     .stream()
                     .anyMatch(event -> event.toString()
                                             .contains("{\"stripe_customer_id\":\"" + settings(metered).getCustomerId()
                                                 + "\",\"value\":\"3\"}")));
    // Only the tiered hub's quantity is raised to the member count; the metered and per-unit hubs
    // keep a quantity of 1.
    assertEquals(3, stripeQuantity(tiered));
    assertEquals(1, stripeQuantity(metered));
    assertEquals(1, stripeQuantity(perUnit));
  }

  private long stripeQuantity(long spaceId) throws Exception {
    // Reads the quantity from Stripe rather than from the stored settings, to see exactly what the
    // job sent.
    return billingService.getSubscription(settings(spaceId).getSubscriptionId()).getItems().getData().get(0).getQuantity();
  }

  private HubBillingSettings settings(long spaceId) {
    // The service lookup takes the space id as a string.
    return hubSettingService.getSettingsBySpaceId(String.valueOf(spaceId));
  }

  private long createSpace(String name, long templateId, String members) throws Exception {
    // The portal endpoint returns the new space id as the response body; members is a
    // comma-separated list of user names.
    return Long.parseLong(call("POST", "/portal/spaces?displayName=" + name + "&templateId=" + templateId + "&members=" + members,
                               "john",
                               "").body());
  }

  private java.net.http.HttpResponse<String> call(String method, String path, String user, String body, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                                             .method(method, HttpRequest.BodyPublishers.ofString(body));
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + PASSWORDS.get(user)).getBytes()));
    }
    // HttpRequest.Builder.headers rejects an empty array, so it is called only when name and value
    // pairs were given.
    if (headers.length > 0) {
      request.headers(headers);
    }
    return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
  }

  private static String stripeGet(String path) throws Exception {
    return HttpClient.newHttpClient()
                     .send(HttpRequest.newBuilder(URI.create("http://localhost:" + stripe.getPort() + path)).build(), BodyHandlers.ofString())
                     .body();
  }

  private static String lastMail() throws Exception {
    try (Stream<Path> mails = Files.list(Path.of("target/test-mails"))) {
      // Reads the file whose name sorts last; orElseThrow fails the test when no mail was written.
      return Files.readString(mails.max(Comparator.comparing(Path::toString)).orElseThrow());
    }
  }
}
