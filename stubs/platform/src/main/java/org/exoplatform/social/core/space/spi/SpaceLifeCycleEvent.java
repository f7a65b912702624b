// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.social.core.space.spi;

import org.exoplatform.social.core.space.model.Space;

public class SpaceLifeCycleEvent {

  public enum Type {
    SPACE_CREATED
  }

  private final Space  space;

  private final String target;

  private final Type   type;

  public SpaceLifeCycleEvent(Space space, String target, Type type) {
    this.space = space;
    this.target = target;
    this.type = type;
  }

  public Space getSpace() {
    return space;
  }

  /**
   * The user who caused the event: the creator, for SPACE_CREATED.
   */
  public String getTarget() {
    return target;
  }

  public Type getType() {
    return type;
  }
}
