/*
 * Builds and shows a modal dialog that asks for a file name, a case from the given array and
 * whether to open the graph in the browser. It returns those choices as SaveToCloudOptions, or
 * null when the user cancels or asks for a new case. The button listener and the new-case callback
 * share two AtomicReferences: one carries the outcome back to the caller, and the other holds the
 * dialog they must close. The dialog reference is filled after the dialog is created and before it
 * is shown. The browser checkbox starts from a module preference, and a completed save writes its
 * state back, so the choice carries over to the next dialog.
 */
package com.elnero.cloud.ui.save;

import com.elnero.cloud.data.Case;
import com.elnero.cloud.ui.cases.CaseSelectionUI;
import com.elnero.cloud.ui.cases.NewCaseCallback;
import com.paterva.elnero.util.ui.HtmlUIUtils;
import com.paterva.elnero.util.ui.components.LabelGroupWithBackground;
import com.paterva.elnero.util.ui.components.LabelWithBackground;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbPreferences;

class SaveToCloudDialog {

    private SaveToCloudDialog() {

    }

    private static final String OPEN_BROWSER_GRAPH = "openBrowserGraph";

    static SaveToCloudOptions showSaveToCloudDialog(String graphName, Case[] caseList) {

        JButton saveOption = new JButton("Save To Elnero Cases");
        JButton cancelOption = new JButton("Cancel");

        Object[] options = {saveOption, cancelOption};

        String description = "<b>Do you want to save your graph to Elnero Cases?</b>";
        String title = "Save To Elnero Cases";

        JEditorPane htmlPane = HtmlUIUtils.getHtmlPane(description);
        // A fresh JPanel supplies the look-and-feel's panel colour, so the HTML text sits on the
        // same background as the form below it.
        htmlPane.setBackground(new JPanel().getBackground());

        // DIALOG BOX
        JPanel formPane = new JPanel();
        formPane.setLayout(new GridBagLayout());

        // GRAPH NAME FIELD
        JLabel graphNameLabel = new LabelWithBackground("File Name:");
        JTextField graphNameField = new JTextField();
        graphNameField.setText(graphName);

        // layouts
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(15, 10, 15, 10), 0, 0);
        formPane.add(graphNameLabel, gbc);

        // The same constraints object is reused for the text field in column 1, so the field keeps
        // those insets; weightx 1 gives it all spare width and ipadx 220 adds 220 pixels to its
        // minimum width.
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.ipadx = 220;
        formPane.add(graphNameField, gbc);

        final JPanel wrapperPane = new JPanel();
        wrapperPane.setLayout(new BoxLayout(wrapperPane, BoxLayout.Y_AXIS));

        wrapperPane.add(htmlPane);
        wrapperPane.add(formPane);

        // Locals captured by the callback and the listener must be effectively final, so the
        // outcome and the dialog travel in AtomicReferences. The result starts as null, which is
        // what the caller gets if nothing sets it.
        final AtomicReference<SaveToCloudOptions> result = new AtomicReference<>();
        final AtomicReference<Dialog> dialogRef = new AtomicReference<>();

        NewCaseCallback callback = new NewCaseCallback()
        {
            // Asking for a new case ends this dialog with a null outcome, so the caller sees the
            // same result as a cancel.
            @Override
            public void actionPerformed()
            {
                // to simulate cancelation of
                // save dialog
                result.set(null);
                // dialogRef is set right after the dialog is created and before it is shown, so it
                // is filled by the time the user can trigger this.
                Dialog dialog = dialogRef.get();
                dialog.setVisible(false);
                dialog.dispose();
            }
        };

        final CaseSelectionUI caseSelectionUI = new CaseSelectionUI(caseList, callback);
        wrapperPane.add(caseSelectionUI);


        final JCheckBox openGraphInBrowserCheckBox = new JCheckBox();
        // The preference reads false when it was never stored.
        openGraphInBrowserCheckBox.setSelected(mustOpenBrowserGraph());

        JPanel panel = new JPanel(new BorderLayout());

        EmptyBorder border = new EmptyBorder(new Insets(15, 10, 15, 10));
        panel.setBorder(border);

        LabelGroupWithBackground label = new LabelGroupWithBackground("Open in Elnero Graph (Browser)");
        label.setLabelFor(openGraphInBrowserCheckBox);

        panel.add(label, BorderLayout.WEST);
        panel.add(openGraphInBrowserCheckBox, BorderLayout.CENTER);
        wrapperPane.add(panel);

        ActionListener listener = e -> {
            boolean mustClose = false;

            // When no row is selected, getSelectedRow gives -1; if the lookups then throw, the
            // catch shows a hint and keeps the dialog open for another try.
            if (e.getSource() == saveOption) {
                try {
                    int row = caseSelectionUI.getCaseTable().convertRowIndexToModel(caseSelectionUI.getCaseTable().getSelectedRow());
                    Case selectedCase = caseSelectionUI.getModel().getRow(row);
                    boolean openGraphInBrowser = openGraphInBrowserCheckBox.isSelected();
                    // The checkbox state is remembered only on a completed save; cancelling leaves
                    // the stored preference as it was.
                    setOpenBrowserGraph(openGraphInBrowser);
                    result.set(new SaveToCloudOptions(graphNameField.getText(), openGraphInBrowser, selectedCase) );
                    mustClose = true;
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(wrapperPane,
                            "Please select a Case to save the Cloud Graph in, or create a new Case",
                            "No Case Selected", JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                // Any other source, here the Cancel button, ends with a null outcome.
                result.set(null);
                mustClose = true;
            }

            // A failed save leaves mustClose false, so only the hint is shown and the form stays
            // up.
            if (mustClose) {
                Dialog dialogToClose = dialogRef.get();
                dialogToClose.setVisible(false);
                dialogToClose.dispose();
            }

        };
        DialogDescriptor dd = new DialogDescriptor(wrapperPane, title, true, options, saveOption, 0, HelpCtx.DEFAULT_HELP, listener);

        final Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
        dialogRef.set(dialog);

        // The dialog is modal, so this call returns only after the listener or the callback has
        // hidden it, and by then result holds the outcome.
        dialog.setVisible(true);

        return result.get();
    }

    private static boolean mustOpenBrowserGraph() {
        // The setting is stored under openBrowserGraph in the preferences node of
        // SaveToCloudAction's module, so it persists between runs of the application.
        return NbPreferences.forModule(SaveToCloudAction.class).getBoolean(OPEN_BROWSER_GRAPH, false);
    }

    private static void setOpenBrowserGraph(boolean enabled) {
         NbPreferences.forModule(SaveToCloudAction.class).putBoolean(OPEN_BROWSER_GRAPH, enabled);
    }

}
