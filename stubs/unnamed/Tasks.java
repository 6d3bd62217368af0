package unnamed;

import java.util.List;

/**
 * Stand-in for the task library's combinator: all(tasks) completes once every task has, whether it
 * succeeded or failed, and then hands the tasks to its success listener.
 */
public final class Tasks {

    /** A success listener, handed the completed tasks. */
    public interface Listener {
        void onSuccess(List tasks);
    }

    private final List tasks;

    private Tasks(List tasks) {
        this.tasks = tasks;
    }

    public static Tasks all(List tasks) {
        return new Tasks(tasks);
    }

    public Tasks onSuccess(Listener listener) {
        // RecognitionTasks are complete when made, so all of them are complete now.
        listener.onSuccess(tasks);
        return this;
    }
}
