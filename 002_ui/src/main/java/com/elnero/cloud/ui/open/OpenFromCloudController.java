/*
 * Builds a panel with a label and a text field for a cloud graph ID, and checks the text on every
 * document change by parsing it as a GraphID. The result is published as the "valid" property
 * change and is fired only when it flips, so a dialog can enable its OK button from these events.
 */
package com.elnero.cloud.ui.open;

import com.paterva.elnero.core.GraphID;
import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The content of the Open From Cloud dialog: a field for the cloud graph ID. Its bound property
 * "valid" is true while the field holds a well-formed graph ID, which enables OK.
 */
public class OpenFromCloudController extends JPanel {

    private final JTextField idField = new JTextField(36);
    private boolean valid;

    public OpenFromCloudController() {
        super(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new JLabel("Cloud Graph ID:"), BorderLayout.WEST);
        add(idField, BorderLayout.CENTER);
        putClientProperty("valid", false);
        idField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                validateId();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateId();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateId();
            }
        });
    }

    public String getCloudGraphId() {
        // Surrounding whitespace is trimmed, so spaces pasted around an ID affect neither the
        // check nor the returned value.
        return idField.getText().trim();
    }

    private void validateId() {
        // The old value is kept so the event below carries the real transition; for example,
        // typing a further character into an invalid ID goes from false to false and fires
        // nothing.
        boolean wasValid = valid;
        try {
            GraphID.parse(getCloudGraphId());
            valid = true;
        } catch (IllegalArgumentException ex) {
            valid = false;
        }
        // firePropertyChange sends no event when the old and new values are equal, so listeners
        // only hear flips.
        firePropertyChange("valid", wasValid, valid);
    }
}
