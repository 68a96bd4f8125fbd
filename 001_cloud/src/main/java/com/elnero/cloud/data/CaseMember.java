package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** POJO for a member of a Case: the user's e-mail and role (OWNER, CONTRIBUTOR or READER). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaseMember {
  private final String userEmail;
  private final String role;

  @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
  public CaseMember(
      @JsonProperty("userEmail") String userEmail, @JsonProperty("role") String role) {
    this.userEmail = userEmail;
    this.role = role;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public String getRole() {
    return role;
  }
}
