/*
 * Standard action notifier: for next and edit actions it collects every input component's data
 * into one map, disables those components and sends the map to the screen listener; other action
 * types send an empty map. notifyPopup collects the same data whatever the type and asks the
 * listener to show a popup screen with it. Both share one lock, so only one action or popup runs
 * at a time. The lock is cleared by init() or by the cancel callback sent with an action, and that
 * callback also re-enables the components.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Нотифайка для стандартной обработки. Копирует данные в модель результата кнопки
 */
public class CommonActionNotifier implements ActionNotifier {

    private int lock;
    private ScreenListener listener;
    /**
     * This list must be set before notify is called with a next or edit action, and before any
     * notifyPopup call. The listener is also used without a null check.
     */
    private List<InputComponent> components;

    public void init() {
        unlock();
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void setComponents(List<InputComponent> components) {
        this.components = components;
    }

    public synchronized void notify(final String type) {
        if (lock==0){
            lock=1;
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            if (ActionType.isNext(type) || ActionType.isEdit(type)){
                // Components fill the shared map in list order.
                for (InputComponent ic: components){
                    ic.putData(data);
                    ic.getComponent().setEnabled(false);
                }
            }

            listener.onAction(type,data, new LocalCancelListener());
        }else {
            // Each call made while locked adds one. The third attempt and every tenth attempt are
            // reported, and from the tenth on, each call also requests a restart.
            lock++;
            if (lock==3 || lock%10==0){
                ProblemNotifier.getDefaultNotifier().onProblem("CommonActionNotifier: Try "+type+" action on locked notifier, count:"+lock);
            }
            if (lock>=10){
                ProblemNotifier.getDefaultNotifier().requestRestart("Action blocked="+type);
            }
        }
    }

    public synchronized void notifyPopup(ScreenDescription sd, ScreenListener callBackListener, Locale locale) {
        if (lock==0){
            lock=1;
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            // Unlike notify, the data is collected and the components are disabled for any popup.
            for (InputComponent ic: components){
                ic.putData(data);
                ic.getComponent().setEnabled(false);
            }

            ScreenInit si = new ScreenInit(null,null,null,null,data,lock,lock,lock,locale,null,0.0,true,null,null,null,null,null,null);
            listener.showPopup(sd,si,callBackListener);
        }else {
            lock++;
            if (lock==3 || lock%10==0){
                ProblemNotifier.getDefaultNotifier().onProblem("CommonActionNotifier: Try Popup action on locked notifier, count:"+lock);
            }
            if (lock>=10){
                ProblemNotifier.getDefaultNotifier().requestRestart("Action blocked=Popup");
            }
        }
    }

    /**
     * Uses the JVM default locale.
     */
    public synchronized void notifyPopup(ScreenDescription sd, ScreenListener callBackListener) {
        notifyPopup(sd,callBackListener, Locale.getDefault());
    }


    private synchronized void unlock(){
        lock=0;
    }

    private class LocalCancelListener implements Runnable{
        public void run() {
            for (InputComponent ic: components){
                ic.getComponent().setEnabled(true);
            }
            unlock();
        }
    }
}
