/*
 * Drives the billing REST endpoints through MockMvc, with the billing, hub-setting and identity
 * services mocked. Each test chooses what the service returns or throws and checks the HTTP status
 * the controller maps it to. Requests pass through the security filter chain with either a simple
 * user or an administrator attached. Most tests also mock the static ConversationState, so the
 * controller sees user "simple" whose social identity id is "1". The observed mapping is: not
 * found gives 404, IllegalAccessException gives 403, already existing or illegal argument gives
 * 400, and success gives 200 or 204.
 */
package io.melbetro.billig.rest;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.melbetro.billing.rest.BillingRest;
import io.melbetro.billing.service.BillingService;
import io.melbetro.billing.service.HubSettingService;
import io.melbetro.spring.web.security.PortalAuthenticationManager;
import io.melbetro.spring.web.security.WebSecurityConfiguration;

import jakarta.servlet.Filter;

import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureWebMvc;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The context holds the controller, the portal authentication manager and the web security
 * configuration. MockMvc auto-configuration is told to add no filters, because setUp attaches the
 * security chain filters itself.
 */
@SpringBootTest(classes = { BillingRest.class, PortalAuthenticationManager.class })
@ContextConfiguration(classes = { WebSecurityConfiguration.class })
@AutoConfigureWebMvc
@AutoConfigureMockMvc(addFilters = false)
@ExtendWith(MockitoExtension.class)
public class BillingRestTest {

  private static final String   BILLING_PATH = "/billing";

  private static final String   SIMPLE_USER = "simple";

  private static final String   ADMIN_USER = "admin";

  private static final String TEST_PASSWORD = "testPassword";

  // Reading accepts missing values, such as empty array slots, instead of failing. Serializing a
  // bean with no properties yields an empty object instead of an error.
  static final ObjectMapper OBJECT_MAPPER = JsonMapper
      .builder()
      .configure(JsonReadFeature.ALLOW_MISSING_VALUES, true)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .build();

  static {
    // Registered after build, this module lets the mapper read and write java.time values.
    OBJECT_MAPPER.registerModule(new JavaTimeModule());
  }

  @Autowired
  private SecurityFilterChain         filterChain;

  @Autowired
  private WebApplicationContext       context;

  @MockitoBean
  private IdentityManager             identityManager;

  @MockitoBean
  HubSettingService        hubSettingService;

  @MockitoBean
  BillingService           billingService;

  private MockMvc mockMvc;

  @BeforeEach
  public void setUp() {
    // The MockMvc is built from the web context plus the filters of the SecurityFilterChain bean.
    // This is what makes the user() post-processors and the configuration's authorization rules
    // apply to each request.
    this.mockMvc = MockMvcBuilders
        .webAppContextSetup(this.context)
        .addFilters(filterChain.getFilters().toArray(new Filter[0]))
        .build();
  }

  @Test
  public void shouldReturnNotFoundIfNoHubSettings() throws Exception {
    // anyLong and anyString match whatever id and user value the controller passes for path id
    // 123. Every call therefore throws ObjectNotFoundException, which is expected to become 404.
    when(billingService.createCustomerPortalSession(anyLong(),
                                                    anyString())).thenThrow(ObjectNotFoundException.class);

    // The returned static mock is closed by try-with-resources. Left open, the next mockStatic of
    // ConversationState on this thread would fail.
    try (MockedStatic<ConversationState> conversationStateMock = mockCurrentIdentityId()) {
      mockMvc.perform(get(BILLING_PATH + "/customer-portal/123").with(testSimpleUser()))
             .andExpect(status().isNotFound());
    }
  }

  @Test
  public void shouldReturnForbiddenIfUserIsNotManager() throws Exception {
    // Throwing IllegalAccessException from the service is expected to surface as 403 Forbidden.
    when(billingService.createCustomerPortalSession(anyLong(),
                                                    anyString())).thenThrow(IllegalAccessException.class);

    try (MockedStatic<ConversationState> conversationStateMock = mockCurrentIdentityId()) {
      mockMvc.perform(get(BILLING_PATH + "/customer-portal/123").with(testSimpleUser()))
             .andExpect(status().isForbidden());
    }
  }

  @Test
  public void shouldReturnCustomerPortalUrl() throws Exception {
    // A plain URL string from the service is expected to give 200.
    when(billingService.createCustomerPortalSession(anyLong(),
                                                    anyString())).thenReturn("customerPortalUrl");

    try (MockedStatic<ConversationState> conversationStateMock = mockCurrentIdentityId()) {
      mockMvc.perform(get(BILLING_PATH + "/customer-portal/123").with(testSimpleUser()))
             .andExpect(status().isOk());
    }
  }

  @Test
  public void testCancelSubscription() throws Exception {
    // The first request sees this throwing stub and gets 403. The stub is then replaced further
    // down so the same request succeeds.
    doThrow(new IllegalAccessException()).when(billingService).cancelSubscription(anyLong(), anyString());

    try (MockedStatic<ConversationState> conversationStateMock = mockCurrentIdentityId()) {
      mockMvc.perform(delete(BILLING_PATH + "/subscription/123/cancel").with(testSimpleUser()))
             .andExpect(status().isForbidden());

      // Re-stubbing inside the same try keeps the ConversationState mock in place for the second
      // request, which now returns 204 No Content.
      doNothing().when(billingService).cancelSubscription(anyLong(), anyString());

      mockMvc.perform(delete(BILLING_PATH + "/subscription/123/cancel").with(testSimpleUser()))
             .andExpect(status().isNoContent());
    }
  }

  @Test
  public void testNotifyOnSubscriptionStatus() throws Exception {
    // Consecutive stubbing: the first call throws and every later call does nothing, so the two
    // identical requests below get 403 and then 204.
    doThrow(IllegalAccessException.class).doNothing().when(billingService).notifyOnSubscriptionStatus(anyLong(),
                                                                                                      anyString(),
                                                                                                      any(Boolean.class));

    try (MockedStatic<ConversationState> conversationStateMock = mockCurrentIdentityId()) {
      mockMvc.perform(post(BILLING_PATH + "/notify/subscription-status/123").with(testSimpleUser()))
             .andExpect(status().isForbidden());

      mockMvc.perform(post(BILLING_PATH + "/notify/subscription-status/123").with(testSimpleUser()))
             .andExpect(status().isNoContent());
    }
  }

  @Test
  public void testNotifyHubAdminsOnUsersLimitExceeded() throws Exception {
    // Only success is stubbed here; the test checks that the extra query flag is accepted and
    // still yields 204.
    doNothing().when(billingService).notifyOnSubscriptionStatus(anyLong(),
                                                                anyString(),
                                                                any(Boolean.class));

    try (MockedStatic<ConversationState> conversationStateMock = mockCurrentIdentityId()) {
      // any(Boolean.class) matches whatever boolean the controller derives from
      // maxOfUsersExceeded=true.
      mockMvc.perform(post(BILLING_PATH + "/notify/subscription-status/123?maxOfUsersExceeded=true").with(testSimpleUser()))
             .andExpect(status().isNoContent());
    }
  }

  @Test
  public void enableBillingForExistingSpace() throws Exception {
    // Five answers are consumed in order by the five identical requests below:
    // ObjectNotFoundException gives 404, ObjectAlreadyExistsException gives 400,
    // IllegalArgumentException gives 400, IllegalAccessException gives 403, and then success gives
    // 200. Adding or removing a request shifts this pairing, and the last answer repeats for any
    // later call.
    doThrow(new ObjectNotFoundException("space not found")).doThrow(new ObjectAlreadyExistsException("space already billable"))
                                                           .doThrow(new IllegalArgumentException())
                                                           .doThrow(new IllegalAccessException("user not allowed to manage space"))
                                                           .doNothing()
                                                           .when(billingService)
                                                           .enableExistingSpaceBilling(anyLong(),
                                                                                       anyString(),
                                                                                       any());

    // No ConversationState mock is opened here; each request runs as the administrator.
    mockMvc.perform(post(BILLING_PATH + "/enable/1?priceId=price_test&spaceManager=john").with(testAdministrator()))
           .andExpect(status().isNotFound());

    mockMvc.perform(post(BILLING_PATH + "/enable/1?priceId=price_test&spaceManager=john").with(testAdministrator()))
           .andExpect(status().isBadRequest());

    mockMvc.perform(post(BILLING_PATH + "/enable/1?priceId=price_test&spaceManager=john").with(testAdministrator()))
           .andExpect(status().isBadRequest());

    mockMvc.perform(post(BILLING_PATH + "/enable/1?priceId=price_test&spaceManager=john").with(testAdministrator()))
           .andExpect(status().isForbidden());

    mockMvc.perform(post(BILLING_PATH + "/enable/1?priceId=price_test&spaceManager=john").with(testAdministrator()))
           .andExpect(status().isOk());

  }

  @Test
  public void testImportHubSubscriptions() throws Exception {
    doNothing().when(billingService).importAllHubSubscriptionsAsync();
    doNothing().when(billingService).importHubSubscription(anyLong(), any(Identity.class));

    try (MockedStatic<ConversationState> conversationStateMock = mockCurrentIdentityId()) {
      // The bulk import is rejected with 403 for a user holding only the "users" authority and
      // accepted with 204 for an administrator.
      mockMvc.perform(post(BILLING_PATH + "/import").with(testSimpleUser()))
             .andExpect(status().isForbidden());

      mockMvc.perform(post(BILLING_PATH + "/import").with(testAdministrator()))
             .andExpect(status().isNoContent());

      // Importing a single hub by id succeeds for the simple user, since importHubSubscription is
      // stubbed to do nothing.
      mockMvc.perform(post(BILLING_PATH + "/import/123").with(testSimpleUser()))
             .andExpect(status().isNoContent());
    }
  }
 
  private RequestPostProcessor testSimpleUser() {
    // Spring Security test post-processor that attaches an authenticated user "simple" with the
    // single authority "users" to the request.
    return user(SIMPLE_USER).password(TEST_PASSWORD).authorities(new SimpleGrantedAuthority("users"));
  }

  private RequestPostProcessor testAdministrator() {
    // Same as testSimpleUser, but with the "administrators" authority, which the bulk import
    // accepts.
    return user(ADMIN_USER).password(TEST_PASSWORD).authorities(new SimpleGrantedAuthority("administrators"));
  }

  // Returns an open static mock in which getCurrent yields a mocked state holding a mocked
  // security Identity. The caller owns the returned mock and must close it.
  public static MockedStatic<ConversationState> mockConversationState() {
    Identity identity = mock(Identity.class);
    ConversationState conversationState = mock(ConversationState.class);
    MockedStatic<ConversationState> conversationStateStatic = mockStatic(ConversationState.class);
    conversationStateStatic.when(ConversationState::getCurrent).thenReturn(conversationState);
    when(conversationState.getIdentity()).thenReturn(identity);

    return conversationStateStatic;
  }

  public MockedStatic<ConversationState> mockCurrentIdentityId() {
    MockedStatic<ConversationState> conversationStateStatic = mockConversationState();
    // The chained call works because getCurrent and getIdentity are already stubbed to return
    // mocks. lenient() keeps Mockito's strict stubbing from flagging this stub in tests that never
    // read the user id.
    lenient().when(ConversationState.getCurrent().getIdentity().getUserId()).thenReturn(SIMPLE_USER);
    // The social identity is a separate type from the security Identity above. The identity
    // manager returns it for "simple", and its id is "1".
    org.exoplatform.social.core.identity.model.Identity identity =
                                                                 mock(org.exoplatform.social.core.identity.model.Identity.class);
    lenient().when(identity.getId()).thenReturn("1");
    when(identityManager.getOrCreateUserIdentity(SIMPLE_USER)).thenReturn(identity);

    return conversationStateStatic;
  }
}
