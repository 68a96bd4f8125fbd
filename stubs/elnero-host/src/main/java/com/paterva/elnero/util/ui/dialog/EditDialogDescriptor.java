/*
 * Stand-in for the Elnero desktop host, which is not part of this project: a dialog around an edit panel whose "valid" property enables OK.
 */
package com.paterva.elnero.util.ui.dialog;

import javax.swing.JComponent;
import org.openide.DialogDescriptor;

public class EditDialogDescriptor extends DialogDescriptor {

    /**
     * The content tells whether OK may be pressed with the bound property "valid".
     */
    public EditDialogDescriptor(String title, JComponent content) {
        super(content, title);
        setValid(!Boolean.FALSE.equals(content.getClientProperty("valid")));
        content.addPropertyChangeListener("valid", event -> setValid(Boolean.TRUE.equals(event.getNewValue())));
    }
}
