/*
 * Holds one organization's id and whether encryption is mandatory for it, as an immutable value
 * that Jackson builds from JSON through the annotated constructor. Unknown JSON properties are
 * ignored, and equality and hashing use both fields.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Organization related settings
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizationSettings {
    private final UUID organizationId;
    private final boolean mandatoryEncryption;

    /**
     * Both properties are marked required, so Jackson rejects JSON that lacks either one instead
     * of leaving the id null or the flag false.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public OrganizationSettings(@JsonProperty(value = "organizationId", required = true) UUID organizationId,
                                @JsonProperty(value = "mandatoryEncryption", required = true) boolean mandatoryEncryption) {
        this.organizationId = organizationId;
        this.mandatoryEncryption = mandatoryEncryption;
    }

    public UUID getOrganizationId() {
        return organizationId;
    }

    public boolean isMandatoryEncryption() {
        return mandatoryEncryption;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrganizationSettings)) return false;
        OrganizationSettings settings = (OrganizationSettings) o;
        // Two settings are equal only when both the flag and the id match, and hashCode uses the
        // same two fields, so the equals and hashCode contract holds.
        return mandatoryEncryption == settings.mandatoryEncryption &&
                Objects.equals(organizationId, settings.organizationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(organizationId, mandatoryEncryption);
    }

    @Override
    public String toString() {
        // The flag is printed under the label "encrypted", not under its JSON name
        // "mandatoryEncryption", so log text and payloads use different keys.
        return "OrganizationSettings{" +
                "organizationId=" + organizationId +
                ", encrypted=" + mandatoryEncryption +
                '}';
    }
}
