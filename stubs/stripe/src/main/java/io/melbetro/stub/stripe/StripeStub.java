// Stand-in for Stripe's HTTP API (a billing service that can't be reached here): a plain in-memory
// server for the calls the billing addon makes. It takes no payment, so a subscription without trial
// days stays incomplete.
package io.melbetro.stub.stripe;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves form-encoded requests as stripe-java sends them and answers JSON in Stripe's shapes.
 * Start arguments: the port (12111 by default), then optionally a catalog file of prices and
 * meters in place of the shipped catalog.json.
 */
public class StripeStub {

  private static final Pattern          PATH          = Pattern.compile("/v1/(billing(?:_portal)?/[a-z_]+|[a-z_]+)(?:/([A-Za-z0-9_]+))?");

  private static final long             PERIOD        = 30L * 24 * 3600;

  private final Map<String, JsonObject> prices        = new LinkedHashMap<>();

  private final Map<String, JsonObject> meters        = new LinkedHashMap<>();

  private final Map<String, JsonObject> customers     = new LinkedHashMap<>();

  private final Map<String, JsonObject> subscriptions = new LinkedHashMap<>();

  private final List<JsonObject>        meterEvents   = new ArrayList<>();

  private final AtomicLong              lastId        = new AtomicLong();

  private final HttpServer              server;

  public StripeStub(int port, Reader catalog) throws Exception {
    JsonObject content = JsonParser.parseReader(catalog).getAsJsonObject();
    content.getAsJsonArray("prices").forEach(price -> prices.put(id(price), price.getAsJsonObject()));
    content.getAsJsonArray("meters").forEach(meter -> meters.put(id(meter), meter.getAsJsonObject()));
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 12111;
    try (Reader catalog = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]))
                                          : new InputStreamReader(StripeStub.class.getResourceAsStream("/catalog.json"),
                                                                  StandardCharsets.UTF_8)) {
      new StripeStub(port, catalog);
    }
    log("Stripe stand-in listening on http://localhost:" + port);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * The meter events received, oldest first.
   */
  public synchronized List<JsonObject> getMeterEvents() {
    return new ArrayList<>(meterEvents);
  }

  /**
   * No API key is checked here, so a request without an Authorization header still succeeds, while
   * Stripe answers it with 401.
   */
  private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
    int status = 200;
    JsonObject answer;
    try {
      Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
      if (!path.matches()) {
        throw new StripeError(404, null, "Unrecognized request URL: " + exchange.getRequestURI().getPath());
      }
      // Only the body is read, so parameters that stripe-java puts in the query string of a GET,
      // such as expand[], are ignored here, unlike Stripe.
      Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // An Idempotency-Key header is ignored, so a retried POST creates a second object, where
      // Stripe replays the first answer.
      answer = answer(exchange.getRequestMethod(), path.group(1), path.group(2), form);
    } catch (StripeError error) {
      status = error.status;
      JsonObject body = new JsonObject();
      body.addProperty("type", "invalid_request_error");
      // Every error gets code resource_missing here, even an unrecognized URL, for which Stripe
      // sends no code.
      body.addProperty("code", "resource_missing");
      body.addProperty("param", error.param);
      body.addProperty("message", error.getMessage());
      answer = new JsonObject();
      answer.add("error", body);
    }
    log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.getResponseHeaders().add("Request-Id", "req_" + lastId.incrementAndGet());
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private JsonObject answer(String method, String resource, String id, Map<String, String> form) throws StripeError {
    String route = method + " " + resource + (id == null ? "" : "/{id}");
    switch (route) {
    case "POST customers":
      JsonObject customer = object("customer", "cus_");
      customer.addProperty("name", form.get("name"));
      customer.addProperty("email", form.get("email"));
      customer.add("metadata", prefixed(form, "metadata"));
      customers.put(id(customer), customer);
      return customer;
    case "GET prices/{id}":
      return find(prices, id, "price", "id");
    case "POST subscriptions":
      return createSubscription(form);
    case "GET subscriptions/{id}":
      return find(subscriptions, id, "subscription", "id");
    case "POST subscriptions/{id}":
      JsonObject updated = find(subscriptions, id, "subscription", "id");
      // Only quantities of items named by id change; Stripe would also add items sent without an
      // id and apply price, metadata and other updates.
      for (int i = 0; form.containsKey("items[" + i + "][id]"); i++) {
        String itemId = form.get("items[" + i + "][id]");
        for (JsonElement item : updated.getAsJsonObject("items").getAsJsonArray("data")) {
          if (id(item).equals(itemId) && form.containsKey("items[" + i + "][quantity]")) {
            item.getAsJsonObject().addProperty("quantity", Long.parseLong(form.get("items[" + i + "][quantity]")));
          }
        }
      }
      return updated;
    case "DELETE subscriptions/{id}":
      JsonObject canceled = find(subscriptions, id, "subscription", "id");
      canceled.addProperty("status", "canceled");
      canceled.addProperty("canceled_at", now());
      return canceled;
    case "POST billing_portal/sessions":
      String customerId = find(customers, form.get("customer"), "customer", "customer").get("id").getAsString();
      JsonObject session = object("billing_portal.session", "bps_");
      session.addProperty("customer", customerId);
      // The portal URL points back at this server, which answers it with a 404 error instead of a
      // hosted portal page as Stripe does; return_url is ignored.
      session.addProperty("url", "http://localhost:" + getPort() + "/p/session/" + id(session));
      return session;
    case "GET billing/meters/{id}":
      return find(meters, id, "billing.meter", "id");
    case "POST billing/meter_events":
      JsonObject event = new JsonObject();
      event.addProperty("object", "billing.meter_event");
      event.addProperty("event_name", form.get("event_name"));
      // A client-sent identifier and timestamp are ignored here; Stripe keeps both and uses the
      // identifier to drop duplicate events.
      event.addProperty("identifier", "mev_" + lastId.incrementAndGet());
      event.addProperty("timestamp", now());
      event.add("payload", prefixed(form, "payload"));
      meterEvents.add(event);
      log("Meter event " + event);
      return event;
    default:
      throw new StripeError(404, null, "Unrecognized request URL: " + method + " /v1/" + resource);
    }
  }

  private JsonObject createSubscription(Map<String, String> form) throws StripeError {
    JsonObject subscription = object("subscription", "sub_");
    String customerId = find(customers, form.get("customer"), "customer", "customer").get("id").getAsString();
    long trialDays = Long.parseLong(form.getOrDefault("trial_period_days", "0"));
    long start = now();
    // Every period lasts 30 days here, whatever the price's recurring interval, where Stripe
    // follows the interval and interval_count.
    long periodEnd = trialDays > 0 ? start + trialDays * 24 * 3600 : start + PERIOD;
    subscription.addProperty("customer", customerId);
    // No clock runs here, so a trialing subscription never becomes active at trial_end, unlike
    // Stripe.
    subscription.addProperty("status", trialDays > 0 ? "trialing" : "incomplete");
    subscription.addProperty("start_date", start);
    if (trialDays > 0) {
      subscription.addProperty("trial_start", start);
      subscription.addProperty("trial_end", periodEnd);
    }
    subscription.add("metadata", prefixed(form, "metadata"));
    JsonArray data = new JsonArray();
    for (int i = 0; form.containsKey("items[" + i + "][price]"); i++) {
      JsonObject price = find(prices, form.get("items[" + i + "][price]"), "price", "items[" + i + "][price]");
      JsonObject item = object("subscription_item", "si_");
      item.addProperty("subscription", id(subscription));
      item.add("price", price);
      item.add("plan", plan(price));
      item.addProperty("quantity", Long.parseLong(form.getOrDefault("items[" + i + "][quantity]", "1")));
      item.addProperty("current_period_start", start);
      item.addProperty("current_period_end", periodEnd);
      data.add(item);
    }
    JsonObject items = new JsonObject();
    items.addProperty("object", "list");
    items.addProperty("url", "/v1/subscription_items?subscription=" + id(subscription));
    items.addProperty("has_more", false);
    items.add("data", data);
    subscription.add("items", items);
    subscriptions.put(id(subscription), subscription);
    return subscription;
  }

  /**
   * The plan that Stripe shows beside a price: same id, product, scheme, meter and metadata.
   */
  private static JsonObject plan(JsonObject price) {
    JsonObject recurring = price.getAsJsonObject("recurring");
    JsonObject plan = new JsonObject();
    plan.add("id", price.get("id"));
    plan.addProperty("object", "plan");
    plan.addProperty("active", true);
    plan.add("product", price.get("product"));
    plan.add("currency", price.get("currency"));
    plan.add("amount", price.get("unit_amount"));
    plan.add("billing_scheme", price.get("billing_scheme"));
    plan.add("tiers_mode", price.get("tiers_mode"));
    plan.add("interval", recurring.get("interval"));
    // interval_count is fixed at 1 here, while Stripe copies the price's recurring interval_count.
    plan.addProperty("interval_count", 1);
    plan.add("usage_type", recurring.get("usage_type"));
    plan.add("meter", recurring.get("meter"));
    plan.add("metadata", price.get("metadata"));
    return plan;
  }

  private JsonObject object(String type, String idPrefix) {
    JsonObject object = new JsonObject();
    object.addProperty("id", idPrefix + lastId.incrementAndGet());
    object.addProperty("object", type);
    object.addProperty("created", now());
    object.addProperty("livemode", false);
    return object;
  }

  private static JsonObject find(Map<String, JsonObject> objects, String id, String type, String param) throws StripeError {
    JsonObject object = id == null ? null : objects.get(id);
    if (object == null) {
      throw new StripeError("id".equals(param) ? 404 : 400, param, "No such " + type + ": '" + id + "'");
    }
    return object;
  }

  /**
   * The entries of a form hash such as metadata[spaceId]=1, as a JSON object.
   */
  private static JsonObject prefixed(Map<String, String> form, String name) {
    JsonObject values = new JsonObject();
    form.forEach((key, value) -> {
      if (key.startsWith(name + "[") && key.endsWith("]")) {
        values.addProperty(key.substring(name.length() + 1, key.length() - 1), value);
      }
    });
    return values;
  }

  private static Map<String, String> decode(String body) {
    Map<String, String> form = new LinkedHashMap<>();
    for (String pair : body.split("&")) {
      if (!pair.isEmpty()) {
        String[] parts = pair.split("=", 2);
        form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                 parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return form;
  }

  private static String id(JsonElement object) {
    return object.getAsJsonObject().get("id").getAsString();
  }

  private static long now() {
    return System.currentTimeMillis() / 1000;
  }

  private static void log(String message) {
    System.out.println("[stripe-stub] " + message);
  }

  private static class StripeError extends Exception {

    private final int    status;

    private final String param;

    StripeError(int status, String param, String message) {
      super(message);
      this.status = status;
      this.param = param;
    }
  }
}
