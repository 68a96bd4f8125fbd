/*
 * Mutable holder for the outcome of one graph query: a state, plus the parsed graph metadata when
 * the server returned a body. The state may be replaced after construction, and the metadata stays
 * null until it is set.
 */
package com.elnero.cloud.lock;

import com.elnero.cloud.data.GraphMetadata;

public class CloudGraphQueryResult {
    private CloudGraphQueryState queryState;
    private GraphMetadata graphMetadata;

    public CloudGraphQueryResult(CloudGraphQueryState queryState) {
        this.queryState = queryState;
    }

    public void setQueryState(CloudGraphQueryState queryState) {
        this.queryState = queryState;
    }

    public void setGraphMetadata(GraphMetadata graphMetadata) {
        this.graphMetadata = graphMetadata;
    }

    public CloudGraphQueryState getQueryState() {
        return queryState;
    }

    public GraphMetadata getGraphMetadata() {
        return graphMetadata;
    }
}
