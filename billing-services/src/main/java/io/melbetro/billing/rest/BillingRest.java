/*
 * Maps each HTTP call onto one BillingService method and turns that method's checked exceptions
 * into statuses: ObjectNotFoundException gives 404, IllegalAccessException gives 403, and
 * ObjectAlreadyExistsException or IllegalArgumentException gives 400. The controller itself checks
 * only the @Secured role. Whether the caller may act on the given space is left to the service,
 * which receives the caller's user id or identity.
 */
package io.melbetro.billing.rest;

import io.melbetro.billing.service.BillingService;

import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.ConversationState;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Billing endpoints of space managers, members and administrators; the user is the one of the
 * current ConversationState.
 */
@RestController
@RequestMapping("/billing")
public class BillingRest {

  @Autowired
  private BillingService billingService;

  /**
   * The portal URL is returned as the plain response body. A caller the service refuses gets 403
   * through handleForbidden.
   */
  @GetMapping("/customer-portal/{spaceId}")
  @Secured("users")
  public String getCustomerPortalUrl(@PathVariable long spaceId) throws ObjectNotFoundException, IllegalAccessException {
    return billingService.createCustomerPortalSession(spaceId, getCurrentUser());
  }

  /**
   * A successful cancel returns 204 with no body.
   */
  @DeleteMapping("/subscription/{spaceId}/cancel")
  @Secured("users")
  public ResponseEntity<Void> cancelSubscription(@PathVariable long spaceId) throws ObjectNotFoundException,
                                                                                   IllegalAccessException {
    billingService.cancelSubscription(spaceId, getCurrentUser());
    return ResponseEntity.noContent().build();
  }

  /**
   * When the query parameter is absent, maxOfUsersExceeded is false, so a plain POST asks for the
   * status mail, while ?maxOfUsersExceeded=true asks for the users-limit one.
   */
  @PostMapping("/notify/subscription-status/{spaceId}")
  @Secured("users")
  public ResponseEntity<Void> notifyOnSubscriptionStatus(@PathVariable long spaceId,
                                                         @RequestParam(defaultValue = "false") boolean maxOfUsersExceeded) throws IllegalAccessException,
                                                                                                                            ObjectNotFoundException {
    billingService.notifyOnSubscriptionStatus(spaceId, getCurrentUser(), maxOfUsersExceeded);
    return ResponseEntity.noContent().build();
  }

  /**
   * The user is taken from spaceManager rather than from the caller. Enabling a space that is
   * already billed throws ObjectAlreadyExistsException, which gives 400. Unlike the other
   * endpoints, success returns 200.
   */
  @PostMapping("/enable/{spaceId}")
  @Secured("administrators")
  public ResponseEntity<Void> enableExistingSpaceBilling(@PathVariable long spaceId,
                                                         @RequestParam String priceId,
                                                         @RequestParam String spaceManager) throws ObjectNotFoundException,
                                                                                            ObjectAlreadyExistsException,
                                                                                            IllegalAccessException {
    billingService.enableExistingSpaceBilling(spaceId, priceId, spaceManager);
    return ResponseEntity.ok().build();
  }

  /**
   * Returns 204 as soon as the service call returns; the response carries no import result.
   */
  @PostMapping("/import")
  @Secured("administrators")
  public ResponseEntity<Void> importHubSubscriptions() {
    billingService.importAllHubSubscriptionsAsync();
    return ResponseEntity.noContent().build();
  }

  @PostMapping("/import/{spaceId}")
  @Secured("users")
  public ResponseEntity<Void> importHubSubscription(@PathVariable long spaceId) throws IllegalAccessException,
                                                                                      ObjectNotFoundException {
    // The whole Identity is passed, not just the user id used by the other user endpoints.
    billingService.importHubSubscription(spaceId, ConversationState.getCurrent().getIdentity());
    return ResponseEntity.noContent().build();
  }

  /**
   * Applies to every endpoint of this controller, and the exception message becomes the response
   * body.
   */
  @ExceptionHandler(ObjectNotFoundException.class)
  public ResponseEntity<String> handleNotFound(Exception e) {
    return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
  }

  @ExceptionHandler(IllegalAccessException.class)
  public ResponseEntity<String> handleForbidden(Exception e) {
    return ResponseEntity.status(HttpStatus.FORBIDDEN).body(e.getMessage());
  }

  /**
   * Both exception types give 400; for example, an unknown price id or a second enable on an
   * already billed space.
   */
  @ExceptionHandler({ ObjectAlreadyExistsException.class, IllegalArgumentException.class })
  public ResponseEntity<String> handleBadRequest(Exception e) {
    return ResponseEntity.badRequest().body(e.getMessage());
  }

  /**
   * Read again on each request from the current ConversationState; it is never cached.
   */
  private String getCurrentUser() {
    return ConversationState.getCurrent().getIdentity().getUserId();
  }
}
