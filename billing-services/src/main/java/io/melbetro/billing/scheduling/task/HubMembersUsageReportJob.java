package io.melbetro.billing.scheduling.task;

import io.melbetro.billing.model.HubBillingSettings;
import io.melbetro.billing.service.BillingService;
import io.melbetro.billing.service.HubSettingService;

import java.util.List;

import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HubMembersUsageReportJob {

  private static final Log  LOG = ExoLogger.getLogger(HubMembersUsageReportJob.class);

  @Autowired
  private BillingService    billingService;

  @Autowired
  private HubSettingService hubSettingService;

  /**
   * Scheduled job that bills hubs for their members: the members count of each hub on a metered
   * plan is reported to its meter, and the quantity of each hub on a tiered graduated plan is
   * raised to its members count. It runs on the cron of the property
   * "melbetro.billing.usage.job.cron", every day at 03:00 AM by default. A failure for one hub is
   * logged and the others go on.
   */
  @Scheduled(cron = "${melbetro.billing.usage.job.cron:0 0 3 * * *}")
  public void reportHubMembersUsage() {
    // Checked on every run, since a disabled service has no Stripe client and each hub would fail.
    if (!billingService.isEnabled()) {
      LOG.info("Billing is disabled. Skipping scheduled hub members usage report");
      return;
    }
    // Metered reporting runs first, then tiered quantity updates. Each list is walked on its own,
    // and an empty list does nothing.
    forEachHub(hubSettingService.getMeteredHubBillingSettingList(), "report members count", billingService::reportMembersCount);
    forEachHub(hubSettingService.getTieredGraduatedBillingSettingList(),
               "update tiered quantity",
               billingService::updateTieredBillingQuantities);
  }

  private void forEachHub(List<HubBillingSettings> hubs, String action, HubTask task) {
    for (HubBillingSettings hub : hubs) {
      try {
        task.run(hub);
      } catch (Exception e) {
        LOG.error(String.format("Failed to %s for space with id: %s", action, hub.getSpaceId()), e);
      }
    }
  }

  /**
   * Like Consumer but allowed to throw checked exceptions, so the service methods fit as method
   * references.
   */
  private interface HubTask {
    void run(HubBillingSettings hubBillingSettings) throws Exception;
  }
}
