/*
 * Stand-in for the Elnero desktop host, which is not part of this project: presents the NetBeans dialogs, as the platform does.
 */
package com.paterva.elnero.util.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotificationLineSupport;
import org.openide.NotifyDescriptor;
import org.openide.util.Mutex;
import org.openide.util.lookup.ServiceProvider;

/**
 * Shows a descriptor in a dialog: its message with the icon of its type, its notification line under it, and its
 * options as buttons. The default option (OK) is enabled only while the descriptor is valid. Pressing an option
 * makes it the answer, runs the button listener and closes the dialog when the option is a closing one (all are, unless
 * the descriptor names them); closing the window answers CLOSED_OPTION.
 */
@ServiceProvider(service = DialogDisplayer.class, position = 100)
public class DialogPresenter extends DialogDisplayer {

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        return Mutex.EVENT.readAccess(() -> {
            present(descriptor, null).setVisible(true);
            return descriptor.getValue();
        });
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        return Mutex.EVENT.readAccess(() -> present(descriptor, descriptor.getButtonListener()));
    }

    private static JDialog present(NotifyDescriptor descriptor, ActionListener buttonListener) {
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        boolean modal = !(descriptor instanceof DialogDescriptor dialogDescriptor) || dialogDescriptor.isModal();
        JDialog dialog = new JDialog(owner, descriptor.getTitle(),
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        descriptor.setValue(NotifyDescriptor.CLOSED_OPTION);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Only OK_CANCEL_OPTION gets two buttons in this stub; a YES_NO_OPTION or
        // YES_NO_CANCEL_OPTION descriptor without its own options shows a lone OK button, while
        // the NetBeans platform shows Yes and No (and Cancel) buttons for those option types.
        Object[] options = descriptor.getOptions() != null ? descriptor.getOptions()
                : descriptor.getOptionType() == NotifyDescriptor.OK_CANCEL_OPTION
                ? new Object[]{NotifyDescriptor.OK_OPTION, NotifyDescriptor.CANCEL_OPTION}
                : new Object[]{NotifyDescriptor.OK_OPTION};
        // Only the descriptor's options become buttons; its additional options are never read in
        // this stub, while the NetBeans platform shows them as extra buttons too.
        for (Object option : options) {
            AbstractButton button = option instanceof AbstractButton own ? own
                    : new JButton(NotifyDescriptor.CANCEL_OPTION.equals(option) ? "Cancel"
                            : NotifyDescriptor.OK_OPTION.equals(option) ? "OK" : String.valueOf(option));
            button.addActionListener(event -> {
                descriptor.setValue(option);
                if (buttonListener != null) {
                    buttonListener.actionPerformed(new ActionEvent(option, ActionEvent.ACTION_PERFORMED, event.getActionCommand()));
                }
                Object[] closing = descriptor instanceof DialogDescriptor dialogDescriptor ? dialogDescriptor.getClosingOptions() : null;
                if (closing == null || Arrays.asList(closing).contains(option)) {
                    dialog.dispose();
                }
            });
            if (option.equals(descriptor.getDefaultValue()) && button instanceof JButton defaultButton) {
                dialog.getRootPane().setDefaultButton(defaultButton);
            }
            buttons.add(button);
        }

        JLabel notification = new JLabel();
        PropertyChangeListener follow = event -> {
            if (dialog.getRootPane().getDefaultButton() != null) {
                dialog.getRootPane().getDefaultButton().setEnabled(descriptor.isValid());
            }
            NotificationLineSupport line = descriptor.getNotificationLineSupport();
            if (line != null) {
                String error = line.getErrorMessage();
                String warning = line.getWarningMessage();
                String text = error != null ? error : warning != null ? warning : line.getInformationMessage();
                notification.setText(text == null ? " " : text);
                notification.setIcon(text == null ? null : UIManager.getIcon(error != null ? "OptionPane.errorIcon"
                        : warning != null ? "OptionPane.warningIcon" : "OptionPane.informationIcon"));
            }
        };
        follow.propertyChange(null);
        descriptor.addPropertyChangeListener(follow);

        JPanel content = new JPanel(new BorderLayout());
        content.add(new JOptionPane(descriptor.getMessage(), descriptor.getMessageType(), JOptionPane.DEFAULT_OPTION, null,
                new Object[0]), BorderLayout.CENTER);
        if (descriptor.getNotificationLineSupport() != null) {
            notification.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
            content.add(notification, BorderLayout.SOUTH);
        }
        dialog.add(content, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                descriptor.setValue(NotifyDescriptor.CLOSED_OPTION);
            }

            @Override
            public void windowClosed(WindowEvent event) {
                descriptor.removePropertyChangeListener(follow);
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        return dialog;
    }
}
