package io.melbetro.billing.utils;

import com.stripe.model.Plan;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;

import io.melbetro.billing.model.HubBillingPlan;
import io.melbetro.billing.model.HubBillingSettings;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.commons.utils.PropertyManager;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;

/**
 * Reads Stripe subscriptions, the per-template billing settings and the space and user data that
 * the billing mails need.
 */
public class Utils {

  private static final String ADMINISTRATORS_GROUP = "/platform/administrators";

  private static final String TEMPLATE_SETTING     = "melbetro.billing.template.";

  /**
   * Stripe's subscription statuses; compare name() with Stripe's lower-case status ignoring case.
   */
  public enum SubscriptionStatus {
    /**
     * The names are Stripe's statuses in upper case, so "past_due" matches PAST_DUE.
     */
    TRIALING, ACTIVE, INCOMPLETE, INCOMPLETE_EXPIRED, PAST_DUE, CANCELED
  }

  private Utils() {
  }

  /**
   * The current period end of the first item; null when the subscription has no items.
   */
  public static Date getCurrentPeriodEndDate(Subscription subscription) {
    SubscriptionItem item = getFirstItem(subscription);
    // Stripe gives seconds since the epoch, and Date takes milliseconds: 1700000000 becomes
    // 1700000000000. The multiplication is done in long.
    return item == null || item.getCurrentPeriodEnd() == null ? null : new Date(item.getCurrentPeriodEnd() * 1000);
  }

  /**
   * The quantity of the first item; 0 when the subscription has no items.
   */
  public static long getSubscriptionQuantity(Subscription subscription) {
    SubscriptionItem item = getFirstItem(subscription);
    // A missing quantity also gives 0.
    return item == null || item.getQuantity() == null ? 0 : item.getQuantity();
  }

  /**
   * Null when the subscription has no items.
   */
  public static String getSubscriptionItemId(Subscription subscription) {
    SubscriptionItem item = getFirstItem(subscription);
    return item == null ? null : item.getId();
  }

  /**
   * Only the first item is read. A subscription with several items is described by its first one.
   * Null when there are no items.
   */
  public static Plan getPlanFromSubscription(Subscription subscription) {
    SubscriptionItem item = getFirstItem(subscription);
    return item == null ? null : item.getPlan();
  }

  /**
   * The stored status becomes the previous status; status, current period end and quantity come
   * from the subscription.
   */
  public static void setHubSettingSubscriptionInfos(HubBillingSettings hubBillingSettings, Subscription subscription) {
    // The stored status has to be copied into the previous status before it is overwritten.
    hubBillingSettings.setSubscriptionPreviousStatus(hubBillingSettings.getSubscriptionStatus());
    // Stored as Stripe sends it, in lower case.
    hubBillingSettings.setSubscriptionStatus(subscription.getStatus());
    hubBillingSettings.setSubscriptionCurrentPeriodEnd(getCurrentPeriodEndDate(subscription));
    hubBillingSettings.setSubscriptionQuantity(getSubscriptionQuantity(subscription));
  }

  /**
   * Copies what the Stripe plan gives; maxOfUsers comes from its metadata.
   */
  public static void setHubBillingPlanInfos(HubBillingPlan hubBillingPlan, Plan plan) {
    // Metadata values are strings. A value that is not a whole number makes Long.valueOf throw
    // NumberFormatException, and a missing key leaves maxOfUsers null.
    String maxOfUsers = plan.getMetadata() == null ? null : plan.getMetadata().get("maxOfUsers");
    hubBillingPlan.setPlanId(plan.getId());
    hubBillingPlan.setProductId(plan.getProduct());
    hubBillingPlan.setMeterId(plan.getMeter());
    hubBillingPlan.setBillingScheme(plan.getBillingScheme());
    hubBillingPlan.setTiersMode(plan.getTiersMode());
    hubBillingPlan.setMaxOfUsers(maxOfUsers == null ? null : Long.valueOf(maxOfUsers));
  }

  /**
   * The setting melbetro.billing.template.{templateId}.priceId; null when unset.
   */
  public static String getTemplatePriceId(Long templateId) {
    // For example, templateId 1 reads melbetro.billing.template.1.priceId. A null id reads
    // melbetro.billing.template.null.priceId.
    return PropertyManager.getProperty(TEMPLATE_SETTING + templateId + ".priceId");
  }

  /**
   * The setting melbetro.billing.template.{templateId}.trialDays; null when unset.
   */
  public static String getTemplateTrialDays(Long templateId) {
    // Returned as text; the caller parses it.
    return PropertyManager.getProperty(TEMPLATE_SETTING + templateId + ".trialDays");
  }

  public static List<String> getAdministrators() {
    // User names of the members of /platform/administrators.
    return CommonsUtils.getService(OrganizationService.class)
                       .getUserHandler()
                       .findUsersByGroupId(ADMINISTRATORS_GROUP)
                       .stream()
                       .map(User::getUserName)
                       .toList();
  }

  /**
   * Empty when the space does not exist.
   */
  public static List<String> getSpaceManagers(long spaceId) {
    Space space = CommonsUtils.getService(SpaceService.class).getSpaceById(spaceId);
    // Arrays.asList gives a fixed-size list and List.of an immutable one, so callers must not add
    // to the result.
    return space == null ? List.of() : Arrays.asList(space.getManagers());
  }

  /**
   * Null when the space does not exist.
   */
  public static String getSpaceDisplayName(long spaceId) {
    Space space = CommonsUtils.getService(SpaceService.class).getSpaceById(spaceId);
    return space == null ? null : space.getDisplayName();
  }

  private static SubscriptionItem getFirstItem(Subscription subscription) {
    // Null items, null data and an empty list all count as having no item.
    if (subscription.getItems() == null || subscription.getItems().getData() == null
        || subscription.getItems().getData().isEmpty()) {
      return null;
    }
    return subscription.getItems().getData().get(0);
  }
}
