/*
 * Barcode scanner action notifier that lets one action at a time through to the screen listener,
 * sending the configured barcode data, or an empty map when none is set. init() clears the lock,
 * and the cancel callback given with each action clears it again.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ScreenListener;

/**
 * Нотифайка для действий сканера штрихкодов.
 */
public class BarcodeActionNotifier implements ActionNotifier {

    private ScreenListener listener;
    private Map<String, Object> barcodeData;
    /**
     * 0 means free; above 0 it counts the calls made while an action is in progress.
     */
    private int lock;

    public void setBarcodeData(Map<String, Object> barcodeData) {
        this.barcodeData = barcodeData;
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void init() {
        unlock();
    }

    public synchronized void lock() {
        lock = 1;
    }

    public synchronized void notify(String type) {

        if (lock==0){
            lock=1;
            if (listener!=null){
                Map<String, Object> data = barcodeData;
                if (data ==null){
                    data= new LinkedHashMap<String,Object>();
                }
                listener.onAction(type,data, new LocalCancelListener());
            }
        }else {
            // Example: the first call sets 1; later calls give 2, then 3 (reported), 4 to 9
            // (silent), and 10 (reported, and a restart is requested). From 10 on, every call
            // requests a restart.
            lock++;
            if (lock==3 || lock%10==0){
                ProblemNotifier.getDefaultNotifier().onProblem("BarcodeActionNotifier: Try "+type+" action on locked notifier, count:"+lock);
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
        public void run() {
            unlock();
        }
    }
}
