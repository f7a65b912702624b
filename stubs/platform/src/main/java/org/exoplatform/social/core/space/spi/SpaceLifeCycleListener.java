// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.social.core.space.spi;

public interface SpaceLifeCycleListener {

  void spaceCreated(SpaceLifeCycleEvent event);
}
