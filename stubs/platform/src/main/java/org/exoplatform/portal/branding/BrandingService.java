// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.portal.branding;

import java.util.Map;

public class BrandingService {

  private final String companyName;

  private final String primaryColor;

  public BrandingService(String companyName, String primaryColor) {
    this.companyName = companyName;
    this.primaryColor = primaryColor;
  }

  public String getCompanyName() {
    return companyName;
  }

  public Map<String, String> getThemeStyle() {
    return Map.of("primaryColor", primaryColor);
  }
}
