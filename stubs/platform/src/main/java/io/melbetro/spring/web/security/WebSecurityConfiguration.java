// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package io.melbetro.spring.web.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * HTTP Basic through PortalAuthenticationManager; access is decided by @Secured on each endpoint,
 * so an endpoint without it (the Stripe webhook) is open. CSRF is off for this REST API.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true)
public class WebSecurityConfiguration {

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http,
                                                 PortalAuthenticationManager authenticationManager) throws Exception {
    return http.csrf(csrf -> csrf.disable())
               .authorizeHttpRequests(requests -> requests.anyRequest().permitAll())
               .httpBasic(Customizer.withDefaults())
               .authenticationManager(authenticationManager)
               .build();
  }
}
