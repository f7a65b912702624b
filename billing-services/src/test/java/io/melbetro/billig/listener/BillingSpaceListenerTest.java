/*
 * Tests how the space listener reacts to space creation, in a Spring context that holds only the
 * listener and swaps its collaborators for Mockito beans. One case uses a billable template and
 * follows the chain from creating the customer, through subscribing, to saving the hub settings.
 * The other case uses a template outside the billable list and expects no settings to be saved.
 * Before each test, init runs against the mocked beans.
 */
package io.melbetro.billig.listener;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.stripe.exception.StripeException;
import com.stripe.model.Price;
import com.stripe.model.Subscription;

import io.melbetro.billing.listener.BillingSpaceListener;
import io.melbetro.billing.model.HubBilling;
import io.melbetro.billing.service.BillingService;
import io.melbetro.billing.service.HubSettingService;
import io.melbetro.billing.utils.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceLifeCycleEvent;
import org.exoplatform.social.core.space.spi.SpaceLifeCycleEvent.Type;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only the listener is built as a real bean, and each dependency it gets injected is supplied by
 * one of the mock beans below.
 */
@SpringBootTest(classes = { BillingSpaceListener.class })
@ExtendWith(MockitoExtension.class)
public class BillingSpaceListenerTest {

  @MockitoBean
  private HubBilling                  hubBilling;

  @MockitoBean
  private HubSettingService           hubSettingService;

  @MockitoBean
  private IdentityManager             identityManager;

  @MockitoBean
  private SpaceService                spaceService;

  @MockitoBean
  private ListenerService             listenerService;

  @MockitoBean
  private BillingService              billingService;

  @Autowired
  private BillingSpaceListener        billingSpaceListener;

  @BeforeEach
  void setUp() {
    // Called by hand before each test, so whatever setup init does against the mocked beans has
    // run before spaceCreated is exercised.
    billingSpaceListener.init();
  }

  @Test
  public void testSaveSettings() throws StripeException, ObjectAlreadyExistsException {
    Space space = mock(Space.class);
    Identity identity = mock(Identity.class);
    String customerId = "customer_1";
    String priceId = "price_1";
    Subscription subscription = mock(Subscription.class);
    Price price = mock(Price.class);

    when(price.getId()).thenReturn(priceId);
    // Template 1 matches the single entry in the billable list stubbed two lines below, so this
    // space counts as billable.
    when(space.getTemplateId()).thenReturn(1l);
    when(billingService.isEnabled()).thenReturn(true);
    when(hubBilling.getSpaceTemplateIds()).thenReturn(Collections.singletonList(1l));
    // The user name "john" is the one carried by the event built below, so the listener resolves
    // it to this identity.
    when(identityManager.getOrCreateUserIdentity("john")).thenReturn(identity);
    when(billingService.getPriceById(priceId)).thenReturn(price);
    when(billingService.createCustomer(space, identity)).thenReturn(customerId);
    when(billingService.subscribe(space, customerId, priceId))
                                                              .thenReturn(subscription);

    // The static mock of Utils is active only inside this try block. Closing it restores the real
    // methods, so the stubs cannot leak into other tests on the same thread.
    try (MockedStatic<Utils> utilsMock = mockStatic(Utils.class)) {
      utilsMock.when(() -> Utils.getCurrentPeriodEndDate(subscription)).thenReturn(new Date());
      // Any template id resolves to price_1. That is also the id stubbed for getPriceById and
      // subscribe, so the chain links up: template, then price_1, then customer_1, then the mocked
      // subscription.
      utilsMock.when(() -> Utils.getTemplatePriceId(anyLong())).thenReturn(priceId);

      SpaceLifeCycleEvent event = new SpaceLifeCycleEvent(space, "john", Type.SPACE_CREATED);

      billingSpaceListener.spaceCreated(event);
      // any(Subscription.class) accepts whichever subscription instance the listener passes, while
      // the space and identity must be the exact mocks.
      verify(hubSettingService, times(1)).createSettings(eq(space), any(Subscription.class), eq(identity));
      verify(billingService, times(1)).createCustomer(space, identity);
      verify(billingService, times(1)).subscribe(space, customerId, priceId);
    }

  }

  @Test
  public void testSpaceCreatedNotBillable() throws ObjectAlreadyExistsException {
    // A real Space is used here rather than a mock, and its template 2 is not in the billable list
    // stubbed below.
    Space space = new Space();
    space.setGroupId("/spaces/test");
    space.setTemplateId(2l);

    SpaceLifeCycleEvent event = new SpaceLifeCycleEvent(space, "john", Type.SPACE_CREATED);

    when(hubBilling.isEnabled()).thenReturn(true);
    List<Long> templateIds = Collections.singletonList(1l);

    // The list holds only 1, so template 2 does not match and the listener is expected to stop
    // before any billing work.
    when(hubBilling.getSpaceTemplateIds()).thenReturn(templateIds);

    billingSpaceListener.spaceCreated(event);
    // The all-any matchers make this fail if createSettings is reached with any arguments at all.
    verify(hubSettingService, never()).createSettings(any(Space.class), any(Subscription.class), any(Identity.class));
  }
}
