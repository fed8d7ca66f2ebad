/*
 * Lets through only the first action or popup after each init() and counts any further calls until
 * init() is called again. onAction and showPopup share one counter under the object's monitor. The
 * first call sets it to 1 and forwards to the subclass's onSafeAction or onSafePopup. Later calls
 * only increment it. At 3 and at every multiple of 10 a problem is reported, and from 10 on a
 * restart is requested on every call.
 */
package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Требуется при неверной работе notify. 
 * Если данные не будут поступать в панель, то будет произведена блокировка входящих
 * данных и будет вызвана ошибка о требуемом перезапуске.
 *
 */
public abstract class SafeScreenAdapter implements ScreenListener{

    /**
     * 0 means open. 1 means one call has been passed on. Higher values count that one plus the
     * blocked calls since the last init().
     */
    private int lock;

    /**
     * Инициализация, необходим при каждой смене экрана
     */
    public void init(){
        synchronized(this){
            lock = 0;
        }
    }

    @Override
    public void onAction(String action, Map<String, Object> data, Runnable cancelTask) {
        synchronized(this){
            // The subclass handler runs while this object's lock is held. A concurrent onAction,
            // showPopup or init() waits until it returns.
            if (lock == 0){
                lock = 1;
                onSafeAction(action, data, cancelTask);
            }
            else {
                // Example: after the passed call, the second call makes 2 and is dropped silently.
                // The third makes 3 and is reported. The tenth makes 10, is reported and requests
                // a restart, and every call after that requests a restart again.
                lock ++;
                if (lock == 3 || lock % 10 == 0){
                    ProblemNotifier.getDefaultNotifier().onProblem("SafeScreenAdapter: Try "+action+" action on locked notifier, count:"+lock);
                }
                if (lock >= 10){
                    ProblemNotifier.getDefaultNotifier().requestRestart("Action blocked="+action);
                }
            }
        }
    }

    public abstract void onSafeAction(String action, Map<String, Object> data, Runnable cancelTask);

    @Override
    public void onLocale(Locale locale) {

    }

    @Override
    public void onRedirect(int service) {

    }

    @Override
    public void showPopup(ScreenDescription descryption, ScreenInit initData, ScreenListener listener) {
        // Uses the same counter as onAction, so a popup after an action, or an action after a
        // popup, is blocked until init().
        synchronized(this){
            if (lock == 0){
                lock = 1;
                onSafePopup(descryption, initData, listener);
            }
            else {
                lock ++;
                if (lock == 3 || lock % 10 == 0){
                    ProblemNotifier.getDefaultNotifier().onProblem("SafeScreenAdapter: Try Popup action on locked notifier, count:"+lock);
                }
                if (lock >= 10){
                    ProblemNotifier.requestRestart("Action blocked=Popup");
                }

            }
        }
    }

    public abstract void onSafePopup(ScreenDescription descryption, ScreenInit initData, ScreenListener listener);
}
