// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.commons;

public class ObjectAlreadyExistsException extends Exception {

  public ObjectAlreadyExistsException(String message) {
    super(message);
  }

  /**
   * The existingObject argument is ignored in this stub; the portal's exception keeps it for
   * getExistingObject.
   */
  public ObjectAlreadyExistsException(Object existingObject, String message) {
    super(message);
  }
}
