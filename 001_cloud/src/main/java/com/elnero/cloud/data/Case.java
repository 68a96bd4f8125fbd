/*
 * Immutable-reference data holder for a case that Jackson builds from JSON through the annotated
 * constructor. Value equality, hashing and text output cover all eight fields, with members
 * compared element by element.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/** POJO for Case. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Case {

  private final UUID id;
  private final String name;
  private final UUID organizationId;
  private final boolean encrypted;
  private final boolean inbox;
  private final Date createdAt;
  private final Date updatedAt;
  private final CaseMember[] members;

  /**
   * Jackson fails deserialization if id, name, organizationId, createdAt, updatedAt or members is
   * absent, while encrypted and inbox may be omitted and then stay false as primitive defaults.
   * Unknown JSON properties are skipped because of the class-level ignoreUnknown.
   */
  @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
  public Case(
      @JsonProperty(value = "id", required = true) UUID id,
      @JsonProperty(value = "name", required = true) String name,
      @JsonProperty(value = "organizationId", required = true) UUID organizationId,
      @JsonProperty("encrypted") boolean encrypted,
      @JsonProperty("inbox") boolean inbox,
      @JsonProperty(value = "createdAt", required = true) Date createdAt,
      @JsonProperty(value = "updatedAt", required = true) Date updatedAt,
      @JsonProperty(value = "members", required = true) CaseMember[] members) {
    this.id = id;
    this.name = name;
    this.organizationId = organizationId;
    this.encrypted = encrypted;
    this.inbox = inbox;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.members = members;
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public UUID getOrganizationId() {
    return organizationId;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public boolean isInbox() {
    return inbox;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  /**
   * Returns the stored array itself, so changes to its elements are seen by this Case.
   */
  public CaseMember[] getMembers() {
    return members;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses instanceof, so a subclass instance can compare equal to a Case.
    if (!(o instanceof Case)) {
      return false;
    }
    Case aCase = (Case) o;
    // deepEquals compares members element by element, so two cases with separately built but equal
    // member arrays are equal.
    return encrypted == aCase.encrypted
        && inbox == aCase.inbox
        && Objects.equals(id, aCase.id)
        && Objects.equals(name, aCase.name)
        && Objects.equals(organizationId, aCase.organizationId)
        && Objects.equals(createdAt, aCase.createdAt)
        && Objects.equals(updatedAt, aCase.updatedAt)
        && Objects.deepEquals(members, aCase.members);
  }

  @Override
  public int hashCode() {
    // Hashes the element-based Arrays.hashCode value rather than the array, so it agrees with the
    // deepEquals check in equals.
    return Objects.hash(
        id, name, organizationId, encrypted, inbox, createdAt, updatedAt, Arrays.hashCode(members));
  }

  @Override
  public String toString() {
    // Arrays.toString prints each member's own text, and prints null when members is null.
    return "Case{"
        + "id="
        + id
        + ", name='"
        + name
        + '\''
        + ", organizationId="
        + organizationId
        + ", encrypted="
        + encrypted
        + ", inbox="
        + inbox
        + ", createdAt="
        + createdAt
        + ", updatedAt="
        + updatedAt
        + ", members="
        + Arrays.toString(members)
        + '}';
  }
}
