// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package io.melbetro.portal.permlink.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class PermanentLinkObject {

  private final String              type;

  private final String              id;

  private final Map<String, String> parameters = new LinkedHashMap<>();

  public PermanentLinkObject(String type, String id) {
    this.type = type;
    this.id = id;
  }

  public void addParameter(String name, String value) {
    parameters.put(name, value);
  }

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }
}
