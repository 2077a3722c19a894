/*
 * Busy-loops on its own thread until quit() is called from another thread.
 */
package no.cyvaren.tools.misc;

public class SpinThread extends Thread {

    private boolean mStop;

    public void quit() {
        synchronized(this) {
            this.mStop = true;
        }
    }

    @Override
    public void run() {
        while (true) {
            // Sharing this lock with quit() makes its write visible to the loop.
            synchronized(this) {
                if (this.mStop)
                    return;
            }
        }
    }
}
