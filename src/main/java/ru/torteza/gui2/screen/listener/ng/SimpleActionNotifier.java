/*
 * Minimal action notifier that sends each accepted action, with an empty map, to the screen
 * listener, deferred to the AWT event thread.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.awt.EventQueue;
import java.util.HashMap;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ScreenListener;

/**
 * Простейшая нотифаейка.
 */
public class SimpleActionNotifier implements ActionNotifier {

    private int lock;
    private ScreenListener listener;

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void init() {
        unlock();
    }

    public synchronized void notify(final String type) {
        if (lock==0){
            // The lock is taken now, in the caller's thread, so repeated calls made before the
            // queued task runs are counted as blocked.
            lock=1;
            EventQueue.invokeLater(new Runnable(){
                public void run() {
                    // The listener is read only when the task runs, so it must be set by then.
                    listener.onAction(type,new HashMap(),new LocalCancelListener());
                }
            });
        }else {
            lock++;
            if (lock==3 || lock%10==0){
                ProblemNotifier.getDefaultNotifier().onProblem("SimpleActionNotifier: Try "+type+" action on locked notifier, count: "+lock);
            }
            if (lock>=10){
                ProblemNotifier.getDefaultNotifier().requestRestart("Action blocked="+type);
            }
        }
    }

    private synchronized void unlock(){
        lock=0;
    }

    private class LocalCancelListener implements Runnable{
        /**
         * Runs when the listener signals that the action has ended, so the next action can pass.
         */
        public void run() {
            unlock();
        }
    }
}
