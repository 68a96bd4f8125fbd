/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a file attached to an entity, kept in the FileStore.
 */
package com.paterva.elnero.typing.types;

import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.FileStore;

public class Attachment {

    private final int id;
    private final FastURL source;

    /**
     * @param id the id of the attachment's file in the FileStore
     */
    public Attachment(int id, FastURL source) {
        this.id = id;
        this.source = source;
    }

    public int getId() {
        return id;
    }

    public FastURL getSource() {
        return source;
    }

    public String getFileName() {
        return FileStore.getDefault().getFileName(id);
    }
}
