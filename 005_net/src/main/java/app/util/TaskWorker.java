/*
 * Runs queued Task objects one at a time on a single thread that it creates. Tasks are kept in a
 * growable array: addTask places a task and notifies, and run takes the lowest occupied slot,
 * executes it outside the lock, and waits when nothing is pending. _pending counts the queued
 * tasks, _stopped ends the loop, and start only creates a thread while the worker is stopped. stop
 * wakes a waiting thread and drops every queued task.
 */
package app.util;

public final class TaskWorker implements Runnable {

    private Thread _thread;
    private int _priority;

    private Task[] _tasks;
    /**
     * Number of occupied slots; run scans the array only when this is positive.
     */
    private int _pending;

    private volatile boolean _stopped;

    public TaskWorker(int priority) {
        this._priority = priority;
        // The worker starts out stopped, so the first start call creates the thread; the array
        // starts with 5 slots and doubles when it is full.
        _stopped = true;
        _tasks = new Task[5];
    }

    public void start() {
        if(this._stopped) {
            this._stopped = false;
            _pending = 0;
            _thread = new Thread(this, "WorkerThread");
            _thread.setPriority(_priority);
            _thread.start();
        }
    }

    public void stop() {
        // Set before notify, so the woken thread sees it and leaves its loop; a task that is
        // already executing still finishes.
        _stopped = true;
        try {
            synchronized(this) {
                notify();
            }

            synchronized(this) {
                for(int i = 0; i < _tasks.length; i++) {
                    _tasks[i] = null;
                }

                _pending = 0;
            }
        } catch(Exception _ex) {

        } finally {
            _thread = null;
        }
    }

    public void addTask(Task task) {
        synchronized(this) {
            // Take the highest free slot that follows an occupied one, or slot 0
            int index = -1;
            for(int i=_tasks.length-1; i >=0; i--) {
                Task t = _tasks[i];
                // With [A, B, null, null, null], slots 4 and 3 are skipped because the slot before
                // each is empty, so the task goes into slot 2; an all-empty array gives slot 0.
                if (t == null && (i==0 || _tasks[i-1] != null)) {
                    index = i;
                    break;
                }
            }
            // For example, a full 5-slot array has no empty slot, so it doubles to 10 and the task
            // goes into slot 5.
            if(index == -1) {
                index = _tasks.length;
                Task[] grown = new Task[_tasks.length * 2];
                System.arraycopy(_tasks, 0, grown, 0, _tasks.length);
                _tasks = grown;
            }
            if(index != -1) {
                _tasks[index] = task;
                _pending++;
            }
            notify();
        }
    }

    @Override
    public void run() {
        while(!_stopped) {
            Task t = null;
            synchronized(this) {
                if(_pending > 0) {
                    int index = -1;
                    // The lowest occupied slot is taken, so tasks in earlier slots run first.
                    for(int i=0; i< _tasks.length; i++) {
                        if (_tasks[i] != null) {
                            index = i;
                            break;
                        }
                    }
                    if(index != -1) {
                        t = _tasks[index];
                        _tasks[index] = null;
                        _pending--;
                    }
                }

                if(t == null) {
                    try {
                        // Woken by addTask or stop; the outer loop then checks _stopped and the
                        // queue again, which also covers a wakeup with nothing queued.
                        wait();
                    } catch(InterruptedException _ex) {

                    }
                }
            }
            // Run the task after leaving the lock: a task may wait on a lock whose holder adds a task
            if(t != null) {
                try {
                    t.execute();
                } catch(Exception _ex) {
                    _ex.printStackTrace();
                } catch(OutOfMemoryError _ex) {

                }
            }
        }
    }
}
