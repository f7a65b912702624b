/*
 * Receives Stripe's webhook POSTs at /billing/webhook and passes the raw body and the
 * Stripe-Signature header to WebhookHandlingService. Only a signature failure becomes a 400; any
 * other exception propagates out of the method.
 */
package io.melbetro.billing.rest;

import com.stripe.exception.SignatureVerificationException;

import io.melbetro.billing.service.WebhookHandlingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * The endpoint Stripe calls: open without sign-in, and trusted only through the event's signature.
 */
@RestController
public class BillingWebhookRest {

  @Autowired
  private WebhookHandlingService webhookHandlingService;

  /**
   * The body must stay a raw String, because the signature is computed over its exact bytes;
   * parsing it into an object first would break verification.
   */
  @PostMapping("/billing/webhook")
  public ResponseEntity<String> handleWebHookEvent(@RequestBody String payload,
                                                   @RequestHeader("Stripe-Signature") String signature) throws Exception {
    try {
      webhookHandlingService.handleWebHookEvent(payload, signature);
      // A 200 is returned even for events the service ignored, so Stripe counts them as delivered.
      return ResponseEntity.ok().build();
    } catch (SignatureVerificationException e) {
      return ResponseEntity.badRequest().body(e.getMessage());
    }
  }
}
