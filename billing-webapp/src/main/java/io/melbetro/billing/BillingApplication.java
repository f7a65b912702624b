/*
 * Spring Boot configuration for the billing module: it scans the billing package plus the shared
 * kernel, web, JPA and Liquibase packages, and loads three classpath property files.
 */
package io.melbetro.billing;

import io.melbetro.spring.kernel.PortalApplicationContextInitializer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication(scanBasePackages = { // NOSONAR
                             BillingApplication.MODULE_NAME, "io.melbetro.spring.kernel", "io.melbetro.spring.web",
                             "io.melbetro.spring.jpa", "io.melbetro.spring.liquibase" }) // NOSONAR
@EnableJpaRepositories(basePackages = BillingApplication.MODULE_NAME)
@PropertySources({ // NOSONAR
                   // Spring lets a later property file override an earlier one for the same key,
                   // so billing.properties takes precedence over both common files.
                   @PropertySource("classpath:application.properties"), // NOSONAR
                   @PropertySource("classpath:application-common.properties"), // NOSONAR
                   @PropertySource("classpath:billing.properties")
})
public class BillingApplication extends PortalApplicationContextInitializer {

  // The component scan and the JPA repository scan both use this value, so it must match this
  // class's package.
  public static final String  MODULE_NAME      = "io.melbetro.billing";

}
