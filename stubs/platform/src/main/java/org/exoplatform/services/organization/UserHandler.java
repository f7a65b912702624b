// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.organization;

import java.util.Map;
import java.util.List;

public class UserHandler {

  private final Map<String, User> users;

  UserHandler(Map<String, User> users) {
    this.users = users;
  }

  public User findUserByName(String userName) {
    return userName == null ? null : users.get(userName);
  }

  public List<User> findUsersByGroupId(String groupId) {
    return users.values().stream().filter(user -> user.getGroups().contains(groupId)).toList();
  }
}
