package io.melbetro.billing.scheduling.task;

import io.melbetro.billing.service.BillingService;

import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HubSubscriptionsImportInformationJob {

  private static final Log LOG = ExoLogger.getLogger(HubSubscriptionsImportInformationJob.class);

  @Autowired
  private BillingService    billingService;

  /**
   * Scheduled job that synchronizes subscription data between StripeClient
   * and the local database.
   * This job runs according to a cron expression defined in the configuration
   * property "melbetro.billing.import.job.cron".
   * If the cron expression is not explicitly defined, the job defaults to
   * running every Sunday at 02:00 AM.
   * It fetches subscription information for all spaces and updates the local
   * storage accordingly.
   */
  @Scheduled(cron = "${melbetro.billing.import.job.cron:0 0 2 * * 0}")
  public void importHubSubscriptionsInformation() {
    // Skipping here keeps the job from touching the billing service when no Stripe client was
    // built, since every import would fail without one.
    if (!billingService.isEnabled()) {
      LOG.info("Billing is disabled. Skipping scheduled hub billing import");
      return;
    }
    // Duration is measured only around the import itself, so the disabled path logs no timing.
    long start = System.currentTimeMillis();
    LOG.info("Starting scheduled hub billing information import");
    // Runs synchronously on the scheduler thread, and errors for single hubs are logged and
    // swallowed inside the import, so one bad hub does not stop the run.
    billingService.importAllHubSubscriptions();
    long duration = System.currentTimeMillis() - start;
    LOG.info(String.format("Finished scheduled hub billing import in %s ms", duration));
  }

}
