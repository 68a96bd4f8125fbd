/*
 * Stand-in for the Elnero desktop host, which is not part of this project: runs start-up jobs once the main window shows.
 */
package com.paterva.elnero.util.ui.dialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.RequestProcessor;

public class UIRunQueue {

    private static final Logger LOG = Logger.getLogger(UIRunQueue.class.getName());
    private static final UIRunQueue INSTANCE = new UIRunQueue();

    private record Job(int priority, String name, Runnable runnable) {
    }

    private final RequestProcessor processor = new RequestProcessor("UI Run Queue", 1);
    private final List<Job> waiting = new ArrayList<>();
    private boolean started;

    public static UIRunQueue instance() {
        return INSTANCE;
    }

    /**
     * Runs the job, lowest priority number first, once the main window shows.
     */
    public synchronized void queue(int priority, String name, Runnable runnable) {
        Job job = new Job(priority, name, runnable);
        if (started) {
            run(job);
        } else {
            waiting.add(job);
        }
    }

    /**
     * Called by the host's start when the main window shows.
     */
    public synchronized void start() {
        started = true;
        waiting.sort(Comparator.comparingInt(Job::priority));
        waiting.forEach(this::run);
        waiting.clear();
    }

    private void run(Job job) {
        processor.post(() -> {
            LOG.log(Level.INFO, "Running {0}", job.name());
            job.runnable().run();
        });
    }
}
