package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents a encrypted symmetrical key used to decrypt encrypted field group data for a specific
 * case.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CaseKey {

  /**
   * All fields are final, but the Date instances are shared with callers as-is and remain mutable.
   */
  private final UUID id;
  private final UUID caseId;
  private final UUID keyPairId;
  private final SymmetricEncryptionConfig encryptionConfig;
  private final String encryptedKey;
  private final Date createdAt;
  private final Date updatedAt;

  /**
   * create a CaseKey data object without id, case id and timestamps.
   *
   * @param keyPairId the Asymmetrical Key Pair ID used to generate this CaseKey
   * @param encryptionConfig the symmetrical Key configuration used to generate this CaseKey
   * @param encryptedKey the encrypted symmetrical key
   */
  public CaseKey(
      UUID keyPairId, SymmetricEncryptionConfig encryptionConfig, String encryptedKey) {
    // Leaves id, caseId and the timestamps null; with NON_NULL inclusion those fields are left out
    // when serialized. Such JSON cannot be read back through the JSON creator, which requires id
    // and caseId.
    this(null, null, keyPairId, encryptionConfig, encryptedKey, null, null);
  }

  /**
   * create a CaseKey data object.
   *
   * @param id the id of the CaseKey
   * @param caseId the id of the Case this CaseKey encrypts fields groups for
   * @param keyPairId the id of the AsymmetricalKeyPair used to generate this CaseKey and which was
   *     used to encrypt the encrypted field
   * @param encryptionConfig the symmetrical keys configuration used to encrypt the field groups
   *     using this CaseKey
   * @param encryptedKey the encrypted symmetrical key used to encrypt field groups for the case with
   *     {@link #caseId}. This field must be decrypted with the user's key pair with the id
   *     {@link #keyPairId} to be able to use it for its payload encryption.
   * @param createdAt the date and time at which the CaseKey was created
   * @param updatedAt the latest date and time at which the CaseKey was updated
   */
  @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
  public CaseKey(
      @JsonProperty(value = "id", required = true) UUID id,
      @JsonProperty(value = "caseId", required = true) UUID caseId,
      @JsonProperty(value = "keyPairId", required = true) UUID keyPairId,
      @JsonProperty(value = "encryptionConfig", required = true)
          SymmetricEncryptionConfig encryptionConfig,
      @JsonProperty(value = "encryptedKey", required = true) String encryptedKey,
      @JsonProperty("createdAt") Date createdAt,
      @JsonProperty("updatedAt") Date updatedAt) {
    // createdAt and updatedAt are optional in JSON and stay null when absent.
    this.id = id;
    this.caseId = caseId;
    this.keyPairId = keyPairId;
    this.encryptionConfig = encryptionConfig;
    this.encryptedKey = encryptedKey;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
  }

  /**
   * Gets id.
   *
   * @return the id
   */
  public UUID getId() {
    return id;
  }

  /**
   * Gets case id.
   *
   * @return the id of the case this CaseKey encrypts fields for
   */
  public UUID getCaseId() {
    return caseId;
  }

  /**
   * Gets key pair id.
   *
   * @return the id of the AsymmetricKeyPair used to generate this CaseKey and which was used to
   *     encrypt the encrypted fields
   */
  public UUID getKeyPairId() {
    return keyPairId;
  }

  /**
   * Gets encryption config.
   *
   * @return the symmetrical keys configuration used to encrypt the field groups using this CaseKey
   */
  public SymmetricEncryptionConfig getEncryptionConfig() {
    return encryptionConfig;
  }

  /**
   * Gets encrypted key.
   *
   * @return the encrypted symmetrical used to encrypt field groups for the case with {@link
   *     #getCaseId()}.
   */
  public String getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * Gets date and time the CaseKey was created.
   *
   * @return the date and time the CaseKey was created
   */
  public Date getCreatedAt() {
    return createdAt;
  }

  /**
   * Gets date and time the CaseKey was updated.
   *
   * @return the date and time the CaseKey was updated
   */
  public Date getUpdatedAt() {
    return updatedAt;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CaseKey)) {
      return false;
    }
    CaseKey caseKey = (CaseKey) o;
    // All seven fields count, timestamps included, and nulls equal only nulls. A key built with
    // the short constructor therefore never equals a form of it that carries an id.
    return Objects.equals(id, caseKey.id)
        && Objects.equals(caseId, caseKey.caseId)
        && Objects.equals(keyPairId, caseKey.keyPairId)
        && Objects.equals(encryptionConfig, caseKey.encryptionConfig)
        && Objects.equals(encryptedKey, caseKey.encryptedKey)
        && Objects.equals(createdAt, caseKey.createdAt)
        && Objects.equals(updatedAt, caseKey.updatedAt);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals, keeping the two consistent.
    return Objects.hash(id, caseId, keyPairId, encryptionConfig, encryptedKey, createdAt, updatedAt);
  }

  @Override
  public String toString() {
    return "CaseKey{"
        + "id="
        + id
        + ", caseId="
        + caseId
        + ", keyPairId="
        + keyPairId
        + ", encryptionConfig="
        + encryptionConfig
        + ", encryptedKey='"
        + encryptedKey
        + '\''
        + ", createdAt="
        + createdAt
        + ", updatedAt="
        + updatedAt
        + '}';
  }
}
