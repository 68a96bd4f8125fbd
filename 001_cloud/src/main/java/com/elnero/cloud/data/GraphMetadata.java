/*
 * Summarizes one graph as a Jackson-mapped value: its id, name, owner, case, encrypted flag,
 * timestamps and an optional nested GraphLock. Jackson requires id, name, caseId and encrypted;
 * ownerId, createdAt, updatedAt and lock may be absent and then stay null. NON_EMPTY inclusion
 * leaves out null values and empty strings when writing, and unknown properties are skipped when
 * reading. equals and hashCode cover all eight fields, and compare the nested lock through
 * GraphLock's own equals.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * Brief description of the graph, including its {@link #getId() ID}, {@link #getName() name}, {@link #getOwnerId() owner},
 * {@link #getCreatedAt() creation} and {@link #getUpdatedAt() last updated} date, and whether the graph is encrypted.
 * <p>
 * Note: it does not contain encryption details about the graph.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class GraphMetadata
{
    private final String id;
    private final String name;
    private final UUID ownerId;
    private final UUID caseId;
    /**
     * A primitive boolean, so it is never null, unlike the object fields next to it.
     */
    private final boolean encrypted;
    private final Date createdAt;
    private final Date updatedAt;
    /**
     * The nested lock; it is null when the input has no lock property and is omitted from output
     * in that case.
     */
    private final GraphLock lock;

    /**
     * Parameters follow the field order. ownerId and caseId are both UUIDs, and createdAt and
     * updatedAt are both Dates, so a positional call that swaps either pair still compiles.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public GraphMetadata(
        @JsonProperty(value = "id", required = true) final String id,
        @JsonProperty(value = "name", required = true) final String name,
        @JsonProperty("ownerId") final UUID ownerId,
        @JsonProperty(value = "caseId", required = true) final UUID caseId,
        @JsonProperty(value = "encrypted", required = true) final boolean encrypted,
        @JsonProperty("createdAt") final Date createdAt,
        @JsonProperty("updatedAt") final Date updatedAt,
        @JsonProperty("lock") final GraphLock lock
    )
    {
        this.id = id;
        this.name = name;
        this.ownerId = ownerId;
        this.caseId = caseId;
        this.encrypted = encrypted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lock = lock;
    }

    public String getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public UUID getOwnerId()
    {
        return ownerId;
    }

    public UUID getCaseId()
    {
        return caseId;
    }

    public boolean isEncrypted()
    {
        return this.encrypted;
    }

    public Date getCreatedAt()
    {
        return this.createdAt;
    }

    public Date getUpdatedAt()
    {
        return this.updatedAt;
    }

    public GraphLock getLock()
    {
        return this.lock;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof GraphMetadata))
            return false;
        final GraphMetadata graph = (GraphMetadata) o;
        // The primitive flag is compared with == first, so configs whose flags differ return false
        // before any Objects.equals call.
        return this.encrypted == graph.encrypted &&
            Objects.equals(this.id, graph.id) &&
            Objects.equals(this.name, graph.name) &&
            Objects.equals(this.ownerId, graph.ownerId) &&
            Objects.equals(this.caseId, graph.caseId) &&
            Objects.equals(this.createdAt, graph.createdAt) &&
            Objects.equals(this.updatedAt, graph.updatedAt) &&
            Objects.equals(this.lock, graph.lock);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same eight fields that equals compares, with the boolean boxed, so equal
        // metadata always gives equal hashes.
        return Objects.hash(this.id, this.name, this.ownerId, this.caseId, this.encrypted, this.createdAt, this.updatedAt, this.lock);
    }

    @Override
    public String toString()
    {
        return "GraphMetadata{" +
            "id='" + this.id + '\'' +
            ", name='" + this.name + '\'' +
            ", ownerId='" + this.ownerId + '\'' +
            ", caseId='" + this.caseId + '\'' +
            ", encrypted=" + this.encrypted +
            ", createdAt=" + this.createdAt +
            ", updatedAt=" + this.updatedAt +
            ", lock=" + this.lock +
            '}';
    }
}
