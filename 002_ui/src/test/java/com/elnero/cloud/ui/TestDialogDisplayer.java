/*
 * Replaces the platform's dialog displayer in tests, registered at position 1 so lookup finds it
 * first. Every notify and every created dialog is recorded in SHOWN and answered by the current
 * answer, which tests swap in and which cancels by default; the await methods poll SHOWN for an
 * expected dialog.
 */
package com.elnero.cloud.ui;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.JDialog;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;

/**
 * Stands in for the user: records each dialog and answers it.
 */
@ServiceProvider(service = DialogDisplayer.class, position = 1)
public class TestDialogDisplayer extends DialogDisplayer {

    /**
     * Written from whatever thread shows a dialog while await iterates it, which the copy-on-write
     * list allows; it is never cleared, so it holds dialogs from every test in the JVM.
     */
    public static final List<NotifyDescriptor> SHOWN = new CopyOnWriteArrayList<>();
    public static volatile Function<NotifyDescriptor, Object> answer = descriptor -> NotifyDescriptor.CANCEL_OPTION;

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        SHOWN.add(descriptor);
        return answer.apply(descriptor);
    }

    /**
     * A dialog that, when shown, presses the option the answer gives, as a user's click would.
     */
    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // setVisible(true) never shows the window: it applies the answer, sets it as the
        // descriptor's value and fires the button listener with it as source.
        SHOWN.add(descriptor);
        return new JDialog() {
            @Override
            public void setVisible(boolean visible) {
                if (visible) {
                    Object option = answer.apply(descriptor);
                    descriptor.setValue(option);
                    descriptor.getButtonListener().actionPerformed(new ActionEvent(option, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        };
    }

    public static NotifyDescriptor awaitTitle(String title) throws InterruptedException {
        return await(descriptor -> title.equals(descriptor.getTitle()), "titled " + title);
    }

    public static NotifyDescriptor awaitMessage(String text) throws InterruptedException {
        // Matches on the message's string form, so plain text messages match by content.
        return await(descriptor -> String.valueOf(descriptor.getMessage()).contains(text), "saying " + text);
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 seconds.
     */
    private static NotifyDescriptor await(Predicate<NotifyDescriptor> wanted, String what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (NotifyDescriptor descriptor : SHOWN) {
                if (wanted.test(descriptor)) {
                    return descriptor;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog " + what + " in " + SHOWN);
    }
}
