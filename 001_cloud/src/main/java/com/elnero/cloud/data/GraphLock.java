/*
 * Records who holds a graph's lock and when it was taken, as a two-field Jackson-mapped value.
 * Both properties are optional, so either may be null. NON_EMPTY inclusion drops null fields when
 * the lock is written, and unknown properties are ignored when it is read.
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
 * Contains information about the lock retained by a Elnero Cloud instance for a graph:
 * the owner of the lock and when it was locked.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphLock
{
    private final UUID ownerId;
    /**
     * Stored and returned without copying, so mutating the returned Date changes this lock's
     * equals and hashCode.
     */
    private final Date lockedAt;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public GraphLock(
        @JsonProperty("ownerId") final UUID ownerId,
        @JsonProperty("lockedAt") final Date lockedAt
    )
    {
        this.ownerId = ownerId;
        this.lockedAt = lockedAt;
    }

    public UUID getOwnerId()
    {
        return this.ownerId;
    }

    public Date getLockedAt()
    {
        return this.lockedAt;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof GraphLock))
            return false;
        final GraphLock lock = (GraphLock) o;
        // Two locks are equal only when owner and time both match; two locks whose fields are both
        // null are equal.
        return Objects.equals(this.ownerId, lock.ownerId) &&
            Objects.equals(this.lockedAt, lock.lockedAt);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.ownerId, this.lockedAt);
    }

    @Override
    public String toString()
    {
        return "GraphLock{" +
            "ownerId='" + this.ownerId + '\'' +
            ", lockedAt=" + this.lockedAt +
            '}';
    }
}
