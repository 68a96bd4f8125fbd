package com.elnero.cloud.lock;

/**
 * Error answers of the graph store's graph controller; the code is the HTTP status.
 */
public enum CloudGraphQueryError {
    GRAPH_CONTROLLER_FIND_GRAPH_404(404, "Graph not found"),
    GRAPH_CONTROLLER_LOCK_GRAPH_404(404, "Graph to lock not found"),
    GRAPH_CONTROLLER_LOCK_GRAPH_403(403, "Not allowed to lock the graph");

    private final int code;
    private final String msg;

    CloudGraphQueryError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
