package com.elnero.cloud.lock;

/**
 * The states a find, lock or unlock query on a cloud graph ends in, each with its message for the
 * user.
 */
public enum CloudGraphQueryState {
    FAILED("The cloud graph query failed."),
    ERROR__GRAPH_DOES_NOT_EXIST_YET("The graph does not exist in the cloud."),
    FIND__GRAPH_EXISTS_BUT_NOT_LOCKED("The graph exists in the cloud and is not locked."),
    GRAPH_EXISTS_AND_USER_HAS_LOCK("The graph exists in the cloud and you hold its lock."),
    GRAPH_EXISTS_BUT_ANOTHER_USER_HAS_LOCK("The graph is locked by another user."),
    ERROR_LOCKPUT__GRAPH_EXISTS_BUT_USER_CANNOT_LOCK1("You are not allowed to lock this graph."),
    LOCKPUT_GRAPH_EXISTS_BUT_USER_CANNOT_LOCK2("The graph could not be locked."),
    LOCKDELETE__GRAPH_EXISTS_NO_LOCK_YET_OR_LOCK_REMOVE_SUCCESS("The graph is not locked.");

    private final String msg;

    CloudGraphQueryState(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
