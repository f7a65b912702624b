// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package io.melbetro.spring.kernel;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;

/**
 * Starts an addon's application as the portal does: the first argument names its class, the
 * others are settings such as --name=value.
 */
public class PortalLauncher {

  public static void main(String[] args) throws Exception {
    Class<?> application = Class.forName(args[0], true, Thread.currentThread().getContextClassLoader());
    SpringApplication.run(application, Arrays.copyOfRange(args, 1, args.length));
  }
}
