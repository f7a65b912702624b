// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.commons.exception;

public class ObjectNotFoundException extends Exception {

  public ObjectNotFoundException(String message) {
    super(message);
  }
}
