/*
 * Turns on Spring's scheduled-method execution and registers beans found by scanning this package
 * and its subpackages, including the task jobs.
 */
package io.melbetro.billing.scheduling;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@ComponentScan
public class SchedulingBillingConfig {

}
