// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package io.melbetro.spring.kernel;

import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * Base class of an addon's application: the portal starts it as a servlet initializer.
 */
public abstract class PortalApplicationContextInitializer extends SpringBootServletInitializer {
}
