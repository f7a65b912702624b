// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.social.core.space.model;

public class Space {

  private String   id;

  private String   displayName;

  private String   groupId;

  private Long     templateId;

  private String[] members  = new String[0];

  private String[] managers = new String[0];

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Long getSpaceId() {
    return id == null ? null : Long.valueOf(id);
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public Long getTemplateId() {
    return templateId;
  }

  public void setTemplateId(Long templateId) {
    this.templateId = templateId;
  }

  public String[] getMembers() {
    return members;
  }

  public void setMembers(String[] members) {
    this.members = members;
  }

  public String[] getManagers() {
    return managers;
  }

  public void setManagers(String[] managers) {
    this.managers = managers;
  }
}
