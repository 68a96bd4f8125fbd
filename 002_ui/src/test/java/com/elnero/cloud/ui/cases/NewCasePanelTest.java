/*
 * Checks the Create New Case dialog's name validation and its encryption checkbox while the server
 * enforces encryption. NewCasePanel.show goes through the test dialog displayer, whose answer runs
 * every check on the panel and then presses OK. The returned selection is then checked, and with
 * the default cancelling answer show must give null.
 */
package com.elnero.cloud.ui.cases;

import static com.elnero.cloud.ui.CloudTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.ui.CloudTestSupport;
import com.elnero.cloud.ui.TestDialogDisplayer;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.openide.NotifyDescriptor;

/**
 * The Create New Case dialog against the stand-in cloud server; the test displayer is the user.
 */
class NewCasePanelTest {

    @Test
    void okNeedsANewNameAndMandatoryEncryptionLocksTheBox() throws Exception {
        CloudTestSupport.signIn();
        // A server-wide setting; the finally block turns it off again so later tests see optional
        // encryption.
        CloudTestSupport.server().setMandatoryEncryption(true);
        try {
            // Checked exceptions inside the answer are wrapped in AssertionError, as the Function
            // cannot throw them.
            TestDialogDisplayer.answer = descriptor -> {
                NewCasePanel panel = (NewCasePanel) descriptor.getMessage();
                JCheckBox encrypted = find(panel, JCheckBox.class);
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        // Adding the panel to a window and packing it makes it displayable; the
                        // progress bar is visible right away while the settings are fetched.
                        new JDialog().add(panel);
                        SwingUtilities.getWindowAncestor(panel).pack();
                        assertTrue(find(panel, JProgressBar.class).isVisible());
                    });
                    // The box turns disabled once the settings with mandatory encryption have
                    // arrived; await polls for up to about 10 seconds.
                    CloudTestSupport.await(() -> !encrypted.isEnabled());
                    assertTrue(encrypted.isSelected());
                    assertEquals("Encryption is enforced by your organization", encrypted.getToolTipText());
                    JTextField name = find(panel, JTextField.class);
                    // Blank text is invalid; "Inbox" is among the existing names passed to show,
                    // so it is rejected with a warning; " Phishing Wave " is valid and comes back
                    // trimmed in the selection.
                    type(name, "  ");
                    assertFalse(descriptor.isValid());
                    type(name, "Inbox");
                    assertFalse(descriptor.isValid());
                    assertEquals("Case exists, please enter another name", descriptor.getNotificationLineSupport().getWarningMessage());
                    type(name, " Phishing Wave ");
                    assertTrue(descriptor.isValid());
                    assertNull(descriptor.getNotificationLineSupport().getWarningMessage());

                    // Moved to another dialog, the panel fetches the settings again and shows the form.
                    JPanel progress = (JPanel) find(panel, JProgressBar.class).getParent();
                    SwingUtilities.invokeAndWait(() -> {
                        new JDialog().add(panel);
                        SwingUtilities.getWindowAncestor(panel).pack();
                        assertTrue(progress.isVisible());
                    });
                    CloudTestSupport.await(() -> !progress.isVisible());
                } catch (Exception ex) {
                    throw new AssertionError(ex);
                }
                return NotifyDescriptor.OK_OPTION;
            };
            NewCaseSelection selection = NewCasePanel.show(new String[]{"Inbox", "Shared Investigation"});
            assertEquals("Phishing Wave", selection.getCaseName());
            assertTrue(selection.isEncrypted());
        } finally {
            CloudTestSupport.server().setMandatoryEncryption(false);
            TestDialogDisplayer.answer = descriptor -> NotifyDescriptor.CANCEL_OPTION;
        }
        // With the default answer cancelling, show returns null, here with no existing names.
        assertNull(NewCasePanel.show(new String[0]));
    }

    /**
     * The user types the text into the field: its key listeners see the key's release.
     */
    private static void type(JTextField field, String text) throws Exception {
        // setText alone fires no key events, so a release is sent to each key listener directly,
        // on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'x');
            for (KeyListener listener : field.getKeyListeners()) {
                listener.keyReleased(release);
            }
        });
    }
}
