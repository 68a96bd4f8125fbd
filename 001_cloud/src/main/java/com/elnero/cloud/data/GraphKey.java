/*
 * Describes one symmetric key record for a graph: the key itself is held only as the encryptedKey
 * string, together with the caseKeyId and the SymmetricEncryptionConfig stored next to it. Jackson
 * uses the five-argument constructor, which requires id, caseKeyId, encryptionConfig and
 * encryptedKey, while graphId is optional. The four-argument constructor delegates to it with a
 * null id for objects built in code. equals and hashCode use all five fields.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Contains information about a symmetric key used to encrypt a graph stored in a Elnero Cloud instance.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphKey
{
    private final UUID id;
    private final String graphId;
    private final UUID caseKeyId;
    private final SymmetricEncryptionConfig encryptionConfig;
    private final String encryptedKey;

    /**
     * Sets id to null. Because equals compares id, a key built here does not equal an otherwise
     * identical key read from JSON with its id set.
     */
    public GraphKey(
        final String graphId,
        final UUID caseKeyId,
        final SymmetricEncryptionConfig encryptionConfig,
        final String encryptedKey
    )
    {
        this(null, graphId, caseKeyId, encryptionConfig, encryptedKey);
    }

    /**
     * Because id is marked required, Jackson rejects JSON that has no id property, even though the
     * four-argument constructor allows a null id in code.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public GraphKey(
        @JsonProperty(value = "id", required = true) final UUID id,
        @JsonProperty("graphId") final String graphId,
        @JsonProperty(value = "caseKeyId", required = true) final UUID caseKeyId,
        @JsonProperty(value = "encryptionConfig", required = true) final SymmetricEncryptionConfig encryptionConfig,
        @JsonProperty(value = "encryptedKey", required = true) final String encryptedKey
    )
    {
        this.id = id;
        this.graphId = graphId;
        this.caseKeyId = caseKeyId;
        this.encryptionConfig = encryptionConfig;
        this.encryptedKey = encryptedKey;
    }

    public UUID getId()
    {
        return this.id;
    }

    public String getGraphId()
    {
        return this.graphId;
    }

    public UUID getCaseKeyId()
    {
        return this.caseKeyId;
    }

    public SymmetricEncryptionConfig getEncryptionConfig()
    {
        return this.encryptionConfig;
    }

    public String getEncryptedKey()
    {
        return this.encryptedKey;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof GraphKey))
            return false;
        final GraphKey graphKey = (GraphKey) o;
        // The id takes part in the comparison, so two records with the same graph, case key,
        // config and ciphertext but different ids are unequal.
        return Objects.equals(this.id, graphKey.id) &&
            Objects.equals(this.graphId, graphKey.graphId) &&
            Objects.equals(this.caseKeyId, graphKey.caseKeyId) &&
            Objects.equals(this.encryptionConfig, graphKey.encryptionConfig) &&
            Objects.equals(this.encryptedKey, graphKey.encryptedKey);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.id, this.graphId, this.caseKeyId, this.encryptionConfig, this.encryptedKey);
    }

    @Override
    public String toString()
    {
        return "GraphKey{" +
            "id=" + this.id +
            ", graphId=" + this.graphId +
            ", caseKeyId=" + this.caseKeyId +
            ", encryptionConfig=" + this.encryptionConfig +
            ", encryptedKey=" + this.encryptedKey +
            '}';
    }
}
