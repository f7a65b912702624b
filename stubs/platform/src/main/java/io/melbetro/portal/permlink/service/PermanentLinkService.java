// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package io.melbetro.portal.permlink.service;

import io.melbetro.portal.permlink.model.PermanentLinkObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

public class PermanentLinkService {

  /**
   * The link's path under the portal, without the domain.
   */
  public String getPermanentLink(PermanentLinkObject object) {
    String query = object.getParameters()
                         .entrySet()
                         .stream()
                         .map(parameter -> parameter.getKey() + "=" + URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8))
                         .collect(Collectors.joining("&"));
    return "/portal/permlink/" + object.getType() + "/" + object.getId() + (query.isEmpty() ? "" : "?" + query);
  }
}
