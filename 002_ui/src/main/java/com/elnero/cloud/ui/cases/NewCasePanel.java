/*
 * Supplies the dialog content for naming a new case and choosing encryption. The panel uses a
 * CardLayout with a "progress" card and a "newCase" card. Each time the panel is added to a
 * window, addNotify shows the progress card, fetches organization settings on a single-thread
 * RequestProcessor, and then switches to the form on the Swing thread, forcing encryption on when
 * the organization mandates it. The static show method wraps the panel in a NotifyDescriptor,
 * checks the typed name against the existing case names on each key release, and returns a
 * NewCaseSelection only when OK is pressed.
 */
package com.elnero.cloud.ui.cases;

import com.elnero.cloud.data.OrganizationSettings;
import com.elnero.cloud.rest.GraphStoreRestClient;
import com.paterva.elnero.util.NormalException;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotificationLineSupport;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public class NewCasePanel extends JPanel {

    /**
     * Single-threaded, so at most one settings fetch runs at a time; it is not final because
     * removeNotify shuts it down and addNotify may replace it.
     */
    private RequestProcessor rp = new RequestProcessor("New Case", 1);

    private JLabel caseNameLabel;
    private JTextField caseNameTextField;
    private JCheckBox encryptedCheckBox;
    private JLabel encryptedLabel;
    private JPanel newCasePanel;
    private JProgressBar progressBar;
    private JPanel progressPanel;

    public NewCasePanel() {
        initComponents();
    }

    /**
     * Runs each time the panel joins a displayed hierarchy. The network fetch runs off the event
     * dispatch thread, and the card switch and checkbox changes are posted back with invokeLater
     * because Swing components must be changed on that thread.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // The cast depends on initComponents having installed a CardLayout; any other layout there
        // would make it throw ClassCastException.
        CardLayout layout = (CardLayout) getLayout();
        layout.show(this, "progress");

        // A processor that removeNotify stopped is replaced, so the panel fetches again
        if (rp.isShutdown()) {
            rp = new RequestProcessor("New Case", 1);
        }
        rp.post(() -> {
            try {
                OrganizationSettings orgSettings = GraphStoreRestClient.fetchOrganizationSettings();
                SwingUtilities.invokeLater(() -> {
                    // When encryption is mandatory, the box is checked and disabled, so the
                    // selection returned by show reports encryption; otherwise the user's choice
                    // is kept.
                    if (orgSettings.isMandatoryEncryption()) {
                        encryptedCheckBox.setSelected(true);
                        encryptedCheckBox.setEnabled(false);
                        encryptedCheckBox.setToolTipText("Encryption is enforced by your organization");
                    }
                    layout.show(this, "newCase");
                });

            } catch (IOException ex) {
                // On failure the progress card stays visible and the form is never shown; the
                // error is reported in a separate message dialog titled like the main dialog.
                NormalException.logStackTrace(ex);
                String errorMessage = "Fetching organization settings failed: " + ex.getMessage();
                NotifyDescriptor.Message msg = new NotifyDescriptor.Message(errorMessage, NotifyDescriptor.ERROR_MESSAGE);
                msg.setTitle("Create New Case");
                DialogDisplayer.getDefault().notify(msg);
            }
        });
    }

    /**
     * Stops the fetch thread when the panel leaves its dialog; addNotify starts a new one.
     */
    @Override
    public void removeNotify() {
        rp.shutdownNow();
        super.removeNotify();
    }

    /**
     * Show dialog to create a new case.
     *
     * @param existingCases Names of existing cases.
     *
     * @return The new case selection or null if canceled.
     */
    public static NewCaseSelection show(final String[] existingCases) {
        NewCasePanel newCasePanel = new NewCasePanel();
        // OK is the default option, but setValid(false) below disables it until a non-empty,
        // unused name is typed.
        NotifyDescriptor nd = new NotifyDescriptor(newCasePanel, "Create New Case", NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.PLAIN_MESSAGE, null, NotifyDescriptor.OK_OPTION);
        // This notification line under the content shows the duplicate-name warning.
        final NotificationLineSupport nls = nd.createNotificationLineSupport();
        nls.clearMessages();
        nd.setValid(false);
        newCasePanel.caseNameTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // The name is trimmed before checking, so "  Alpha " matches an existing "Alpha";
                // equals is case-sensitive, so "alpha" does not.
                String text = newCasePanel.caseNameTextField.getText().trim();
                if (text.isEmpty()) {
                    nls.clearMessages();
                    nd.setValid(false);
                    return;
                }
                // existingCases must be non-null, since it is scanned on every non-empty input.
                for (String existingCase : existingCases) {
                    if (existingCase.equals(text)) {
                        nls.setWarningMessage("Case exists, please enter another name");
                        nd.setValid(false);
                        return;
                    }
                }
                nls.clearMessages();
                nd.setValid(true);
            }
        });

        // notify blocks until the dialog closes; the name is trimmed again so that it matches the
        // text the listener validated.
        if (NotifyDescriptor.OK_OPTION.equals(DialogDisplayer.getDefault().notify(nd))) {
            return new NewCaseSelection(newCasePanel.caseNameTextField.getText().trim(), newCasePanel.encryptedCheckBox.isSelected());
        }
        return null;
    }

    /**
     * Builds both cards. The form uses two GridBagLayout columns, with labels in column 0, inputs
     * in column 1 and only the text field stretching. The progress card holds an indeterminate bar
     * with 25-pixel side gaps. The card names "newCase" and "progress" must match the strings used
     * in addNotify.
     */
    private void initComponents() {

        newCasePanel = new JPanel();
        caseNameLabel = new JLabel();
        encryptedLabel = new JLabel();
        caseNameTextField = new JTextField();
        encryptedCheckBox = new JCheckBox();
        progressPanel = new JPanel();
        progressBar = new JProgressBar();

        setLayout(new CardLayout());

        newCasePanel.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(caseNameLabel, NbBundle.getMessage(NewCasePanel.class, "NewCasePanel.caseNameLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 25, 5, 5);
        newCasePanel.add(caseNameLabel, gridBagConstraints);

        Mnemonics.setLocalizedText(encryptedLabel, NbBundle.getMessage(NewCasePanel.class, "NewCasePanel.encryptedLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 25, 10, 5);
        newCasePanel.add(encryptedLabel, gridBagConstraints);

        caseNameTextField.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 5, 25);
        newCasePanel.add(caseNameTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 10, 25);
        newCasePanel.add(encryptedCheckBox, gridBagConstraints);

        add(newCasePanel, "newCase");

        progressBar.setIndeterminate(true);
        progressBar.setString(NbBundle.getMessage(NewCasePanel.class, "NewCasePanel.progressBar.string")); // NOI18N
        progressBar.setStringPainted(true);

        GroupLayout progressPanelLayout = new GroupLayout(progressPanel);
        progressPanel.setLayout(progressPanelLayout);
        progressPanelLayout.setHorizontalGroup(
                progressPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, progressPanelLayout.createSequentialGroup()
                        .addGap(25, 25, 25)
                        .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 176, Short.MAX_VALUE)
                        .addGap(25, 25, 25))
        );
        progressPanelLayout.setVerticalGroup(
                progressPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(progressPanelLayout.createSequentialGroup()
                        .addContainerGap(32, Short.MAX_VALUE)
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(32, Short.MAX_VALUE))
        );

        add(progressPanel, "progress");
    }

}
