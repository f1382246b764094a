/*
 * Task that makes one controller call chosen by its step code: 12 starts playback, 13 calls
 * onShow, 14 calls onHide, and any other code does nothing. Any failure is reported back to the
 * same controller.
 */
package app.ui;

import app.task.Task;

public final class StepRunner implements Task {
    private int step;
    private Controller controller;

    public StepRunner(int stepCode, Controller
            controller) {
        // Starts at 12; setStep picks another call before the next run.
        this.step = 12;
        this.controller = controller;
    }

    public final void setStep(int stepCode) {
        this.step = stepCode;
    }

    public final void run() {
        try {
            switch (this.step) {
            case 12:
                this.controller.startPlayback();
                break;
            case 13:
                this.controller.onShow();
                break;
            case 14:
                this.controller.onHide();
                return;
            }
        } catch (OutOfMemoryError error) {
            this.controller.reportError(error);
        } catch (SecurityException error) {
            this.controller.reportError(error);
        } catch (Exception error) {
            this.controller.reportError(error);
        }
    }
}
