/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the attachments of an entity, one of them its primary image.
 */
package com.paterva.elnero.typing.types;

import java.util.ArrayList;

public class Attachments extends ArrayList<Attachment> {

    private Attachment primaryImage;

    public Attachment getPrimaryImage() {
        return primaryImage;
    }

    public void setPrimaryImage(Attachment primaryImage) {
        this.primaryImage = primaryImage;
    }
}
