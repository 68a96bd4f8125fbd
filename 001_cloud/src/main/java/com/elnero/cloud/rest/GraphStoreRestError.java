/*
 * The Jackson-bound body of a graph store error answer; only detail and graphSchemaVersion are
 * read, and other fields are ignored.
 */
package com.elnero.cloud.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON body of a graph store error answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphStoreRestError {
    private String detail;
    /**
     * Kept as text; CloudGraphSchemaVersion.parse turns it into a comparable version.
     */
    private String graphSchemaVersion;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getGraphSchemaVersion() {
        return graphSchemaVersion;
    }

    public void setGraphSchemaVersion(String graphSchemaVersion) {
        this.graphSchemaVersion = graphSchemaVersion;
    }
}
