package io.melbetro.billing.service;

import com.stripe.StripeClient;
import com.stripe.exception.StripeException;
import com.stripe.model.Price;
import com.stripe.model.Subscription;
import com.stripe.model.billing.Meter;
import com.stripe.model.billingportal.Session;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.SubscriptionCreateParams;
import com.stripe.param.SubscriptionUpdateParams;
import com.stripe.param.billing.MeterEventCreateParams;
import com.stripe.param.billingportal.SessionCreateParams;

import io.melbetro.billing.model.HubBilling;
import io.melbetro.billing.model.HubBillingSettings;
import io.melbetro.billing.utils.Utils;
import io.melbetro.billing.utils.Utils.SubscriptionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.config.model.TransientApplicationState;
import org.exoplatform.portal.config.serialize.model.SiteLayout;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.stereotype.Service;

/**
 * Wraps the Stripe client and keeps local hub billing settings, space layout and admin
 * notifications in step with Stripe subscriptions.
 */
@Service
public class BillingService {

  private static final Log                           LOG      = ExoLogger.getLogger(BillingService.class);

  private final HubBilling                           hubBilling;

  private final StripeClient                         stripeClient;

  private final SubscriptionEmailReminderService     subscriptionEmailReminderService;

  private final SpaceService                         spaceService;

  private final HubSettingService                    hubSettingService;

  private final IdentityManager                      identityManager;

  private final LayoutService                        layoutService;

  private final UserACL                              userAcl;
  /**
   * Caches meter id to event name so each meter is fetched from Stripe at most once per instance;
   * it is shared across threads, hence the concurrent map.
   */
  private final Map<String, String>                  meterEventName  = new ConcurrentHashMap<>();

  @Getter
  private boolean                                    enabled;

  public BillingService(HubBilling hubBilling,
                        SubscriptionEmailReminderService subscriptionEmailReminderService,
                        SpaceService spaceService,
                        HubSettingService hubSettingService,
                        IdentityManager identityManager,
                        LayoutService layoutService,
                        UserACL userAcl) {
    this.hubBilling = hubBilling;
    this.subscriptionEmailReminderService = subscriptionEmailReminderService;
    this.spaceService = spaceService;
    this.hubSettingService = hubSettingService;
    this.identityManager = identityManager;
    this.layoutService = layoutService;
    this.userAcl = userAcl;
    // Billing counts as enabled only when the flag is on and a secret key is present; a blank key
    // turns it off even if the flag is set.
    this.enabled = this.hubBilling.isEnabled() && StringUtils.isNotBlank(this.hubBilling.getSecretKey());

    if (this.hubBilling.isEnabled() && StringUtils.isBlank(this.hubBilling.getSecretKey())) {
      LOG.warn("Billing is enabled but secret key is missing. The billing process will be disabled.");
    }

    // No client exists when disabled, so any Stripe call made without first checking isEnabled
    // will throw a NullPointerException.
    this.stripeClient = enabled ? StripeClient.builder()
                                              .setApiKey(this.hubBilling.getSecretKey())
                                              .setApiBase(this.hubBilling.getApiBase())
                                              .build()
                                 : null;
  }

  /**
   * Creates a new Stripe customer based on the provided space and identity information
   * and returns the Stripe customer Id
   *
   * @param space Space object containing information about the space
   * @param identity Identity object containing information about the user
   * @return The Stripe customer Id created for the provided space and user identity information
   */
  public String createCustomer(Space space, Identity identity) throws StripeException {
    // Create metadata map to store space and user identity Ids
    Map<String, String> customerMetadata = new HashMap<>();
    // Stores local ids on the Stripe customer so a Stripe record can be traced back to its space
    // and the identity that created it.
    customerMetadata.put("spaceId", space.getId());
    customerMetadata.put("userIdentityId", identity.getId());

    // Build the CustomerCreateParams using the builder pattern
    CustomerCreateParams params = CustomerCreateParams.builder()
                  .setName(space.getDisplayName())  // Space display name
                  .setEmail(identity.getProfile().getEmail())  // User email from the identity profile
                  .setMetadata(customerMetadata)  // Store space and user identity Ids
                  .build();

    // Create the customer in Stripe and return the customer Id
    return stripeClient.customers().create(params).getId();
  }

  /**
   * Creates a new subscription for a Stripe customer.
   *
   * @param space The Space object associated with the subscription.
   * @param customerId The Stripe customer ID.
   * @param priceId The price ID of the subscription's first item.
   * @return The created Subscription object.
   * @throws StripeException If an error occurs during the subscription creation process.
   */
  public Subscription subscribe(Space space, String customerId, String priceId) throws StripeException {
    Long spaceTemplateId = space.getTemplateId();
    String trialDaysValue = Utils.getTemplateTrialDays(spaceTemplateId);
    // A missing or empty template value means no trial; a non-numeric value throws
    // NumberFormatException before anything is sent to Stripe.
    long trialDays = StringUtils.isEmpty(trialDaysValue) ? 0L : Long.parseLong(trialDaysValue);

    // Metadata to include space Id for tracking
    Map<String, String> metadata = new HashMap<>();
    // Only the space id is attached here, unlike the customer, which also carries the user
    // identity id.
    metadata.put("spaceId", space.getId());

    // Create a subscription item with the price ID for the subscription plan
    SubscriptionCreateParams.Item subscriptionItem = SubscriptionCreateParams.Item.builder()
                                                                                  .setPrice(priceId)
                                                                                  .build();

    // Build the SubscriptionCreateParams for the new subscription with default incomplete payment behavior
    SubscriptionCreateParams params = SubscriptionCreateParams.builder()
            .setPaymentBehavior(SubscriptionCreateParams.PaymentBehavior.DEFAULT_INCOMPLETE)
            .setCustomer(customerId)  // Attach the subscription to the provided customer Id
            .addItem(subscriptionItem)  // Add the price-based item to the subscription
            .setMetadata(metadata)  // Attach metadata for space tracking
            .setTrialPeriodDays(trialDays)  // Set a trial period on the subscription
            .build();

    // Create the subscription in Stripe and return the subscription object
    return stripeClient.subscriptions().create(params);
  }

  /**
   * Creates a new Stripe Customer Portal session.
   * It allows customers to manage their subscriptions and payment information.
   *
   * @param spaceId the ID of the space for which to create the session.
   * @param userName the username of the user.
   * @return the URL of the created session.
   * @throws ObjectNotFoundException if the space is not found.
   * @throws IllegalAccessException if the user is not allowed to manage subscription in the space.
   */
  public String createCustomerPortalSession(long spaceId, String userName) throws ObjectNotFoundException, IllegalAccessException {
    HubBillingSettings hubBillingSettings = hubSettingService.getSettingsBySpaceId(spaceId, userName);
    return createCustomerPortalSession(hubBillingSettings.getCustomerId());
  }

  /**
   * Creates a new Stripe Customer Portal session.
   * It allows customers to manage their subscriptions and payment information.
   *
   * @param customerId the customer ID for which to create the session.
   * @return the URL of the created session.
   */
  public String createCustomerPortalSession(String customerId) {
    // Stripe failures are rethrown as unchecked IllegalArgumentException carrying only the
    // message, so callers need not declare StripeException.
    try {
      SessionCreateParams params =
        SessionCreateParams.builder()
                           .setCustomer(customerId)
                           .build();

      Session session = stripeClient.billingPortal().sessions().create(params);
      return session.getUrl();
    } catch (StripeException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Cancels a user's subscription.
   *
   * @param spaceId the ID of the space.
   * @param userName the name of the user.
   * @throws ObjectNotFoundException if the hub's billing settings are not found.
   * @throws IllegalAccessException if the user is not allowed to manage subscription in the provided space.
   */
  public void cancelSubscription(long spaceId, String userName) throws ObjectNotFoundException, IllegalAccessException {
    HubBillingSettings hubBillingSettings = hubSettingService.getSettingsBySpaceId(spaceId, userName);
    // Stripe is canceled first, so if that throws, the local status stays unchanged and no
    // notification goes out.
    cancelSubscription(hubBillingSettings.getSubscriptionId());

    hubSettingService.updateSubscriptionStatus(hubBillingSettings.getId(), SubscriptionStatus.CANCELED.name());
    // No user is passed, so the cancellation mail goes out without a triggering user even though
    // one is known here.
    notifyAdminsOnSubscriptionCancellation(null,  spaceId);
  }

  /**
   * Cancels a subscription of the stripe client.
   *
   * @param subscriptionId The ID of the subscription.
   */
  public void cancelSubscription(String subscriptionId) {
    try {
      stripeClient.subscriptions().cancel(subscriptionId);
    } catch (StripeException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Retrieves a subscription from the Stripe API.
   *
   * @param subscriptionId The ID of the subscription.
   * @return The subscription.
   */
  public Subscription getSubscription(String subscriptionId) throws Exception {
    return stripeClient.subscriptions().retrieve(subscriptionId);
  }

  /**
   * Notifies about the subscription status of a given space, or about the
   * maximum number of users being exceeded.
   *
   * @param authenticatedUser the name of the user.
   * @param maxOfUsersExceeded a boolean indicating whether the maximum number of users has been exceeded.
   * @param spaceId the ID of the space.
   * @throws IllegalAccessException if the user is not a member of the space.
   * @throws ObjectNotFoundException if the space is not found.
   */
  public void notifyOnSubscriptionStatus(long spaceId,
                                         String authenticatedUser,
                                         boolean maxOfUsersExceeded) throws IllegalAccessException, ObjectNotFoundException {
    Space space = spaceService.getSpaceById(spaceId);
    if (space == null) {
      throw new ObjectNotFoundException("Space not found for Space Id: " + spaceId );
    }
    if (!spaceService.isMember(space, authenticatedUser)) {
      throw new IllegalAccessException( "User" + authenticatedUser + " is not allowed to mange space " + spaceId);
    }

    // The lookup uses the string id overload, which takes no user, so access was checked above
    // only through space membership.
    HubBillingSettings hubBillingSettings = hubSettingService.getSettingsBySpaceId(String.valueOf(spaceId));
    if (maxOfUsersExceeded) {
      notifyHubAdminsOnUsersLimitExceeded(authenticatedUser, hubBillingSettings.getSpaceId());
    } else if (StringUtils.equalsIgnoreCase(hubBillingSettings.getSubscriptionStatus(), SubscriptionStatus.CANCELED.name())){
      notifyAdminsOnSubscriptionCancellation(authenticatedUser, hubBillingSettings.getSpaceId());
    } else {
      notifyHubAdminsOnSubscriptionStatus(hubBillingSettings, authenticatedUser);
    }
  }

  /**
   * Notifies hub administrators on the subscription status of the space.
   *
   * @param hubBillingSettings The subscription.
   * @param authenticatedUser The name of the user who triggered the notification.
   */
  public void notifyHubAdminsOnSubscriptionStatus(HubBillingSettings hubBillingSettings, String authenticatedUser) {
    // A status with no matching context yields null, and then no mail is sent.
    String context = getNotificationContext(hubBillingSettings.getSubscriptionStatus(), hubBillingSettings.getSubscriptionPreviousStatus());
    if (context != null) {
      sendMailNotification(authenticatedUser, hubBillingSettings.getSpaceId(), context);
    }
  }

  /**
   * Sends a mail notification to hub administrators when the users limit is exceeded.
   *
   * @param authenticatedUser The name of the authenticated user.
   * @param spaceId The ID of the space.
   */
  public void notifyHubAdminsOnUsersLimitExceeded(String authenticatedUser, long spaceId) {
    sendMailNotification(authenticatedUser, spaceId, "maxOfUsersExceeded");
  }

  /**
   * Notifies administrators when a space plan changes.
   *
   * @param spaceId the ID of the space.
   */
  public void notifyAdminsOnPlanChange(long spaceId) {
    sendMailNotification(null, spaceId, "hubPlanChanged");
  }

  /**
   * Notifies hub administrators on subscription cancellation.
   * @param authenticatedUser the authenticated user.
   * @param spaceId the Id of the space.
   */
  public void notifyAdminsOnSubscriptionCancellation(String authenticatedUser, long spaceId) {
    sendMailNotification(authenticatedUser, spaceId, "subscriptionCanceled");
  }

  /**
   * Retrieves a price by its Id.
   *
   * @param id the Id of the price.
   * @return the price.
   */
  public Price getPriceById(String id) throws StripeException {
    return stripeClient.prices().retrieve(id);
  }

  /**
   * Reports the usage of a space by calling Stripe API.
   *
   * @param  hubBillingSettings The hub space subscription element .
   */
  public void reportMembersCount(HubBillingSettings hubBillingSettings) throws Exception {
    String meterId = hubBillingSettings.getHubBillingPlan().getMeterId();

    // Plans without a meter are not usage-billed, so nothing is reported for them.
    if (meterId == null) { return; }

    Space space = spaceService.getSpaceById(hubBillingSettings.getSpaceId());
    if (space == null) {
      throw new ObjectNotFoundException("Space with id " + hubBillingSettings.getSpaceId() + " not found");
    }

    // If the retrieval throws, the @SneakyThrows lookup propagates the StripeException and nothing
    // is cached; a null event name is not stored either, so the next call retries.
    String eventName = meterEventName.computeIfAbsent(meterId, this::getEventNameByMeterId);
    if (eventName == null) {
      throw new ObjectNotFoundException("Meter Event with id " + meterId + " not found");
    }

    // Retrieve the Stripe customer ID and the number of members in the space
    String customerId = hubBillingSettings.getCustomerId();
    // The reported value is the current member count sent as a string, for example 12 members
    // gives "12".
    String usersCount = String.valueOf(space.getMembers().length);

    // Create a new MeterEventCreateParams object with the eventName and payload
    MeterEventCreateParams params =
      MeterEventCreateParams.builder()
                            .setEventName(eventName)
                            .putPayload("value", usersCount)
                            .putPayload("stripe_customer_id", customerId)
                            .build();

    // Send the event to the meter
    stripeClient.billing().meterEvents().create(params);

    LOG.info("Reported usage of {} members for space {} with meter event {}", usersCount, hubBillingSettings.getSpaceId(), eventName);
  }

  /**
   * Update billing quantity tiers : if a space has more members than the current quantity, update the quantity
   *
   * @param hubBillingSettings the hub subscription.
   */
  public void updateTieredBillingQuantities(HubBillingSettings hubBillingSettings) throws ObjectNotFoundException, StripeException {
    Space space = spaceService.getSpaceById(hubBillingSettings.getSpaceId());
    if (space == null) {
      throw new ObjectNotFoundException("Space with id " + hubBillingSettings.getSpaceId() + " not found");
    }
    // Only growth is pushed: 12 members against a quantity of 10 updates Stripe to 12, while 8
    // members leaves 10 in place, so quantity never decreases here.
    long membersCount = space.getMembers().length;
    long currentQuantity = hubBillingSettings.getSubscriptionQuantity();

    // Update if you have more than the current quantity
    if (membersCount > currentQuantity) {
      // The update runs before the log line, so the log is written only when Stripe accepted the
      // change.
      updateSubscriptionQuantity(hubBillingSettings.getSubscriptionId(), membersCount);
      LOG.info("Updating subscription quantity for space {} from {} to {}", space.getId(), currentQuantity, membersCount);
    }
  }

  /**
   * Updates the quantity of a Stripe API subscription.
   * It takes a subscription ID and a quantity as input parameters.
   * The method retrieves the existing subscription, gets its subscription item,
   * and updates the quantity of the item to the given value using the Stripe API.
   *
   * But if you specify a quantity of zero for the subscription item,
   * Stripe automatically marks the subscription canceled at the end of the current billing period.
   *
   * To cancel the subscription
   * you can use subscriptions().cancel(activeSubscriptionId).
   *
   * @param subscriptionId the subscription id.
   * @param subscriptionQuantity the quantity.
   */
  public void updateSubscriptionQuantity(String subscriptionId, long subscriptionQuantity) throws StripeException, ObjectNotFoundException {
    Subscription subscription = stripeClient.subscriptions().retrieve(subscriptionId);
    // Assumes the subscription has a single relevant item; a null id means no item was found.
    String subscriptionItemId = Utils.getSubscriptionItemId(subscription);

    if (subscriptionItemId == null) {
      throw new ObjectNotFoundException("No subscription items found for subscription" + subscriptionId);
    }

    // ALWAYS_INVOICE bills the prorated difference right away, and DEFAULT_INCOMPLETE leaves the
    // subscription incomplete if that payment needs action instead of failing the update.
    SubscriptionUpdateParams params = SubscriptionUpdateParams.builder()
                                           .setPaymentBehavior(SubscriptionUpdateParams.PaymentBehavior.DEFAULT_INCOMPLETE)
                                           .setProrationBehavior(SubscriptionUpdateParams.ProrationBehavior.ALWAYS_INVOICE)
                                           .addItem(SubscriptionUpdateParams.Item.builder()
                                                                                 .setId(subscriptionItemId)
                                                                                 .setQuantity(subscriptionQuantity)
                                                                                 .build())
                                          .build();

    stripeClient.subscriptions().update(subscriptionId, params);
  }

  /**
   * Enables existing space billing.
   *
   * @param spaceId The ID of the space.
   * @param priceId The price to subscribe.
   * @throws ObjectNotFoundException If the space does not exist.
   * @throws ObjectAlreadyExistsException If the space is already billable.
   * @throws IllegalArgumentException If an error occurs.
   */
  public void enableExistingSpaceBilling(long spaceId, String priceId, String spaceManager) throws ObjectNotFoundException, ObjectAlreadyExistsException, IllegalAccessException {
    Space space = spaceService.getSpaceById(spaceId);
    String customerId = null;
    boolean shouldUpdateSpaceLayout = true;
    if (space == null) {
      throw new ObjectNotFoundException("No space with id " + spaceId + " found");
    }
    // Both values are required, so the later isNotBlank test on spaceManager always holds once
    // this check passes.
    if (StringUtils.isBlank(priceId) || StringUtils.isBlank(spaceManager)) {
      throw new IllegalArgumentException("Missing required parameters: priceId and spaceManager must not be blank");
    }
    if (StringUtils.isNotBlank(spaceManager) && !spaceService.canManageSpace(space, spaceManager)) {
      throw new IllegalAccessException("User " + spaceManager + " not allowed to manage the space: " + spaceId);
    }

    HubBillingSettings settings = hubSettingService.getSettingsBySpaceId(space.getId());
    if (settings != null) {
      // Only canceled or incomplete_expired settings may be replaced; any other status, including
      // null, counts as already billable.
      if (!isSubscriptionCanceled(settings.getSubscriptionStatus())) {
        throw new ObjectAlreadyExistsException(settings, "Space with id " + spaceId + " is already billable");
      }
      // Recovering customer Id to keep Stripe customer linked to the space
      // even on re-enabling process
      customerId = settings.getCustomerId();
      // A space that had billing before already carries the restriction application, so adding it
      // again would duplicate it in the layout.
      shouldUpdateSpaceLayout = false;
      // Old settings are removed before any Stripe call, so a Stripe failure after this point
      // leaves the space with no settings at all.
      hubSettingService.removeSettings(space.getId());
    }

    try {
      Identity identity = identityManager.getOrCreateUserIdentity(spaceManager);
      // The price is fetched from Stripe so that an unknown id fails here, and its returned id is
      // what gets subscribed.
      Price price = getPriceById(priceId.trim());
      // A new customer is created only on first enablement; re-enabling reuses the customer
      // recovered from the old settings.
      if (customerId == null) {
        customerId = createCustomer(space, identity);
      }
      Subscription subscription = subscribe(space, customerId, price.getId());

      hubSettingService.createSettings(space, subscription, identity);

      if (shouldUpdateSpaceLayout) {
        updateBillableSpaceLayout(new SiteKey(SiteType.GROUP, space.getGroupId()));
      }
    } catch (StripeException e) {
      // Stripe errors become IllegalArgumentException; the local settings written before the
      // failure are not rolled back.
      throw new IllegalArgumentException("Unable to enable billing for space " + spaceId + " : " + e.getMessage());
    }

  }

  /**
   * Updates the layout of a billable space.
   *
   * @param siteKey The site key.
   */
  public void updateBillableSpaceLayout(SiteKey siteKey) {
    PortalConfig portalConfig = layoutService.getPortalConfig(siteKey);
    SiteLayout siteLayout = portalConfig.getPortalLayout();

    Application application = new Application();
    // The added application inherits the site's access permissions, so it is visible to the same
    // audience as the site.
    application.setAccessPermissions(portalConfig.getAccessPermissions());
    TransientApplicationState transientApplicationState =
                                                        new TransientApplicationState("billing/HubSubscriptionRestriction");
    application.setState(transientApplicationState);

    // The children are copied into a fresh list before the add, since the returned list may not be
    // modifiable.
    siteLayout.setChildren(new ArrayList<>(siteLayout.getChildren()));
    siteLayout.getChildren().add(application);

    portalConfig.setPortalLayout(siteLayout);
    layoutService.save(portalConfig);
  }

  /**
   * Imports the subscription information of all billable hubs.
   */
  public void importAllHubSubscriptions() {
    // Hubs are processed one after another, and each failure is caught and logged per hub inside
    // the import.
    hubSettingService.getHubBillingSettings().forEach(this::importHubBillingSubscriptionInformation);
  }

  /**
   * Imports all hub subscriptions asynchronously.
   * It runs asynchronously and logs the duration of the import process.
   */
  public void importAllHubSubscriptionsAsync() {
    // Runs on the common fork-join pool, and the returned future is dropped, so callers return at
    // once and get no completion signal.
    CompletableFuture.runAsync(() -> {
      long start = System.currentTimeMillis();
      LOG.info("Start importing all hub billing subscription information");
      importAllHubSubscriptions();
      long duration = System.currentTimeMillis() - start;
      LOG.info(String.format("End importing all hub billing subscription information, it took: %s ms", duration));
    });
  }

  /**
   * Imports a hub subscription.
   *
   * <p>This method retrieves the hub subscription information from the
   * corresponding Stripe service and updates the local hub subscription
   * information accordingly.</p>
   *
   * @param spaceId the ID of the space
   * @param currentIdentity the identity of the user
   *
   * @throws IllegalAccessException if the user does not have permission to
   * manage the space
   * @throws IllegalArgumentException if the space does not exist or is not
   * configured for billing
   */
  public void importHubSubscription(long spaceId, org.exoplatform.services.security.Identity currentIdentity) throws IllegalAccessException, ObjectNotFoundException {
    // When billing is disabled this returns silently, without the existence or permission checks
    // below.
    if (!isEnabled()) {
      return;
    }
    Space space = spaceService.getSpaceById(spaceId);
    if (space == null) {
      throw new IllegalArgumentException("No space found with id " + spaceId);
    }
    // Permission is checked through the ACL on the space id, not through the space service's
    // manager check used elsewhere.
    boolean canManageSpace = userAcl.hasPermission("space", String.valueOf(spaceId), "manage", currentIdentity);
    if (!canManageSpace) {
      throw new IllegalAccessException("User " + currentIdentity.getUserId() + " is not allowed to manage space " + spaceId);
    }
    HubBillingSettings settings = hubSettingService.getSettingsBySpaceId(String.valueOf(spaceId));
    if (settings == null) {
      throw new IllegalArgumentException("Space with id " + spaceId + " is not configured for billing");
    }
    importHubBillingSubscriptionInformation(settings);
  }

  /**
   * Sends an email notification to the specified receivers.
   *
   * @param authenticatedUser The authenticated user.
   * @param spaceId The ID of the space.
   * @param context The context of the notification.
   */
  private void sendMailNotification(String authenticatedUser, long spaceId, String context) {
    // Cancellation and plan change go to platform administrators; every other context goes to the
    // space managers.
    List<String> receivers = context.equals("subscriptionCanceled") || context.equals("hubPlanChanged") ? Utils.getAdministrators() : Utils.getSpaceManagers(spaceId);
    subscriptionEmailReminderService.sendEmailNotification(authenticatedUser, receivers, spaceId, context);
  }

  /**
   * Gets the notification context based on the Stripe subscription.
   *
   * @param subscriptionStatus The status of the subscription.
   * @param subscriptionPreviousStatus The previous status of the subscription.
   * @return the notification context. If null, no notification will be sent.
   */
  private String getNotificationContext(String subscriptionStatus,
                                        String subscriptionPreviousStatus) {
    if (subscriptionStatus == null) {
      return null;
    } else if (SubscriptionStatus.TRIALING.name().equalsIgnoreCase(subscriptionStatus)) {
      return "trialEnding";
    } else if (SubscriptionStatus.ACTIVE.name().equalsIgnoreCase(subscriptionStatus)) {
      return "subscriptionRenewal";
    } else if (SubscriptionStatus.INCOMPLETE.name().equalsIgnoreCase(subscriptionStatus)) {
      // Incomplete is reported with the same past-due context as a past-due renewal.
      return "subscriptionPastDue";
    } else if (SubscriptionStatus.PAST_DUE.name().equalsIgnoreCase(subscriptionStatus)) {
      // A past-due subscription that was trialing just before means the trial ended unpaid, so it
      // gets its own context.
      return SubscriptionStatus.TRIALING.name().equalsIgnoreCase(subscriptionPreviousStatus) ?
              "trialExpired" : "subscriptionPastDue";
    }
    return null;
  }

  /**
   * Returns the event name associated with a meter ID.
   *
   * @param meterId The ID of the meter.
   * @return The event name associated with the meter ID.
   */
  @SneakyThrows
  private String getEventNameByMeterId(String meterId) {
    Meter meter = stripeClient.billing().meters().retrieve(meterId);
    return meter.getEventName();
  }

  /**
   * Imports a hub subscription information.
   *
   * <p>This method retrieves the hub subscription information from the
   * corresponding Stripe service and updates the local hub subscription
   * information accordingly.</p>
   *
   * @param hubBillingSettings the hub billing settings
   */
  private void importHubBillingSubscriptionInformation(HubBillingSettings hubBillingSettings) {
    try {
      Space space = spaceService.getSpaceById(hubBillingSettings.getSpaceId());
      if (space == null) {
        // Settings whose space no longer exists are deleted, so later imports stop trying that
        // space.
        hubSettingService.removeSettings(String.valueOf(hubBillingSettings.getSpaceId()));
        LOG.warn(String.format("No space found with space id: %s", hubBillingSettings.getSpaceId()));
        return;
      }
      Subscription subscription = getSubscription(hubBillingSettings.getSubscriptionId());
      // With no subscription returned, local settings are left unchanged.
      if (subscription == null) {
        LOG.warn(String.format("No subscription found for space with id: %s", hubBillingSettings.getSpaceId()));
        return;
      }
      // The Stripe data is copied into the settings object first and then saved locally.
      Utils.setHubSettingSubscriptionInfos(hubBillingSettings, subscription);
      hubSettingService.updateSettings(hubBillingSettings);

      LOG.info(String.format("Imported hub subscription information for space with id: %s", hubBillingSettings.getSpaceId()));
    } catch (Exception e) {
      // Every failure is logged and swallowed so that an import over all hubs continues with the
      // next one.
      LOG.error(String.format("Failed to import hub subscription information for space with id: %s", hubBillingSettings.getSpaceId()), e);
    }
  }

  /**
   * Checks if a given subscription status indicates a cancellation.
   *
   * @param status the subscription status.
   * @return {@code true} if the status indicates a cancellation; {@code false} otherwise.
   */
  private boolean isSubscriptionCanceled(String status) {
    // A null status is not treated as canceled, so a space whose settings have no status cannot be
    // re-enabled.
    return status != null &&
            (SubscriptionStatus.CANCELED.name().equalsIgnoreCase(status) ||
                    SubscriptionStatus.INCOMPLETE_EXPIRED.name().equalsIgnoreCase(status));

  }

}
