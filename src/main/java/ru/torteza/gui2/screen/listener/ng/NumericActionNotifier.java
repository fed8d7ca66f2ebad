/*
 * Action notifier for a single numeric input field. For next and edit actions it builds one input
 * element from the field definition and the model's current value and sends it to the screen
 * listener; other action types send an empty map. The same counting lock as in the other notifiers
 * lets only one action through until init() or the cancel callback resets it. Without a listener
 * the call still takes the lock.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InputField;

/**
 * Нотифайка которая понимает только действия ввода чисел и вводимое значение.
 */
public class NumericActionNotifier implements ActionNotifier {

    private ScreenListener listener;
    private InputField field;
    private InputFieldModel model;
    private int lock;


    public void setField(InputField field) {
        this.field = field;
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void setModel(InputFieldModel model) {
        this.model = model;
    }

    public void init() {
        unlock();
    }

    public synchronized void notify(String type) {

        if (lock==0){
            lock=1;
            if (listener!=null){
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                if (ActionType.isNext(type) || ActionType.isEdit(type)){
                    // The raw value is the model's clear value, the processed value goes through
                    // the field's modificator, and the display text goes through its data
                    // formatter.
                    InputElement ie = new InputElement(field.getId(), field.getTitle(), null,
                            model.getClearValue(), field.getModificator().modify(model.getValue()),
                            field.getDataFormatter().format(model.getValue()), 0);
                    ie.setFlags(field.getFlags());
                    data.put(field.getId(), ie);
                    // "#invalid" is added only when validation fails, a non-empty fail pattern is
                    // set and the whole value matches that pattern. A value that fails validation
                    // but does not match the pattern is sent without the mark.
                    if (!field.getValidator().validate(model.getValue()) && field.getFailRegex()!=null && !field.getFailRegex().isEmpty()){
                        if (model.getValue().matches(field.getFailRegex())){
                            data.put("#invalid","true");
                        }
                    }
                }

                listener.onAction(type,data, new LocalCancelListener());
            }
        }else {
            lock++;
            if (lock==3 || lock%10==0){
                ProblemNotifier.getDefaultNotifier().onProblem("NumericActionNotifier: Try "+type+" action on locked notifier, count:"+lock);
            }
            // From the tenth blocked call on, every call requests a restart.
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
