// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.organization;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Users read from the seed file portal-users.txt on the classpath, one a line:
 * userName:password:email:displayName:language:group group ...
 */
public class OrganizationService {

  private final Map<String, User>        users    = new LinkedHashMap<>();

  private final Map<String, UserProfile> profiles = new LinkedHashMap<>();

  public OrganizationService() throws Exception {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/portal-users.txt"),
                                                                          StandardCharsets.UTF_8))) {
      reader.lines().filter(line -> !line.isBlank() && !line.startsWith("#")).forEach(line -> {
        String[] fields = line.split(":");
        users.put(fields[0], new User(fields[0], fields[1], fields[2], fields[3], Arrays.asList(fields[5].split(" "))));
        profiles.put(fields[0], new UserProfile(Map.of("user.language", fields[4])));
      });
    }
  }

  public UserHandler getUserHandler() {
    return new UserHandler(users);
  }

  public UserProfileHandler getUserProfileHandler() {
    return new UserProfileHandler(profiles);
  }
}
