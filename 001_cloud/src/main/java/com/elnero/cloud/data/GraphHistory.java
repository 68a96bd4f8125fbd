/*
 * Records one graph's authorship and version details as a Jackson-mapped value with final fields.
 * Jackson builds it through the eight-argument constructor. Only graphId is required, so every
 * other property may be absent and then stays null, and unknown JSON properties are ignored.
 * equals, hashCode and toString each cover all eight fields, so two histories match only when
 * graph, protocol, author, tag, MAC settings, both timestamps and version all agree.
 */
package com.elnero.cloud.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * Contains information about the authorship and edit history of a Elnero Graph.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphHistory
{
    private final String graphId;
    private final String protocol;
    private final UUID authorId;
    private final String tag;
    private final MessageAuthenticationConfig mac;
    /**
     * Both Date fields are stored and returned as given, without copying, so a caller that mutates
     * one through setTime changes this history's equality and hash.
     */
    private final Date createdAt;
    private final Date updatedAt;
    private final UUID versionId;

    /**
     * Parameters follow the field order and several share a type (graphId, protocol and tag are
     * Strings; authorId and versionId are UUIDs; createdAt and updatedAt are Dates). A positional
     * call that swaps two of these still compiles.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public GraphHistory(
        @JsonProperty(value = "graphId", required = true) final String graphId,
        @JsonProperty("protocol") final String protocol,
        @JsonProperty("authorId") final UUID authorId,
        @JsonProperty("tag") final String tag,
        @JsonProperty("mac") final MessageAuthenticationConfig mac,
        @JsonProperty("createdAt") final Date createdAt,
        @JsonProperty("updatedAt") final Date updatedAt,
        @JsonProperty("versionId") final UUID versionId
    )
    {
        this.graphId = graphId;
        this.protocol = protocol;
        this.authorId = authorId;
        this.tag = tag;
        this.mac = mac;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.versionId = versionId;
    }

    public String getGraphId()
    {
        return this.graphId;
    }

    public String getProtocol()
    {
        return this.protocol;
    }

    public UUID getAuthorId()
    {
        return this.authorId;
    }

    public String getTag()
    {
        return this.tag;
    }

    public MessageAuthenticationConfig getMac()
    {
        return this.mac;
    }

    public Date getCreatedAt()
    {
        return this.createdAt;
    }

    public Date getUpdatedAt()
    {
        return this.updatedAt;
    }

    public UUID getVersionId()
    {
        return this.versionId;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof GraphHistory))
            return false;
        final GraphHistory that = (GraphHistory) o;
        // Objects.equals treats two nulls as equal, so two histories that carry only a graphId are
        // equal when their graphIds match.
        return Objects.equals(this.graphId, that.graphId) &&
            Objects.equals(this.protocol, that.protocol) &&
            Objects.equals(this.authorId, that.authorId) &&
            Objects.equals(this.tag, that.tag) &&
            Objects.equals(this.mac, that.mac) &&
            Objects.equals(this.createdAt, that.createdAt) &&
            Objects.equals(this.updatedAt, that.updatedAt) &&
            Objects.equals(this.versionId, that.versionId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.graphId, this.protocol, this.authorId, this.tag, this.mac, this.createdAt, this.updatedAt, this.versionId);
    }

    @Override
    public String toString()
    {
        // The String fields and authorId are printed inside single quotes; a null value prints as
        // 'null', the same as the literal text null would.
        return "GraphHistory{" +
            "graphId='" + this.graphId + '\'' +
            ", protocol='" + this.protocol + '\'' +
            ", authorId='" + this.authorId + '\'' +
            ", tag='" + this.tag + '\'' +
            ", mac=" + this.mac +
            ", createdAt=" + this.createdAt +
            ", updatedAt=" + this.updatedAt +
            ", versionId=" + this.versionId +
            '}';
    }
}
