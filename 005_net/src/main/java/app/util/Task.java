package app.util;

/** A unit of work that TaskWorker runs on its own thread. */
public interface Task {
    void execute();
}
