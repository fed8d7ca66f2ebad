/*
 * Reads the fill level of every coffee machine container, shows the levels on a screen built by
 * CoffeeHelper and, when the user confirms, sends the chosen container's new level back to the
 * machine. The outer task's execute fetches the Map of levels, and its onResult builds and shows
 * the screen. The screen listener starts a second, nested task that calls updateFullness. Both
 * execute methods return a caught exception instead of throwing, and each onResult tells success
 * from failure by the result's type. Every path out of the screen ends in module.restore, and
 * every failure shows the same connection error dialog.
 */
package ru.torteza.module.input.ntscoffee;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import coffee.machine.api.CoffeeMachine;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.admin.AdminInputModule;

/**
 * Отметка заправки контейнера кофейного автомата: экран заполненности
 * (resources/utility/coffee-fullness.xml), выбранный контейнер отмечается полным, затем
 * возврат в сервисное меню.
 */
public class FullnessUpdateTask implements Task {

    private final AdminInputModule module;
    private final ApplicationContext context;
    private final Environment environment;

    public FullnessUpdateTask(AdminInputModule module, ApplicationContext context, Environment environment) {
        this.module = module;
        this.context = context;
        this.environment = environment;
    }

    public String getMessage() {
        return B.get("Module.input.coffee.request.wait", environment.getLocale());
    }

    /**
     * Returns either the container map or the exception it caught, so onResult receives one object
     * and decides by its type.
     */
    public Object execute() {
        try {
            return CoffeeMachine.getDefaultInstance().getFullnessContainers();
        } catch (Exception ex) {
            return ex;
        }
    }

    @SuppressWarnings("unchecked")
    public void onResult(Object result) {
        try {
            // Anything but a Map is rethrown so the catch below shows the error dialog. A null
            // result makes the throw raise NullPointerException, and a non-exception object raises
            // ClassCastException; both land in the same catch.
            if (!(result instanceof Map)) {
                throw (Exception) result;
            }
            ScreenDescription sd = CoffeeHelper.getFullnessScreenDescription((Map<Integer, Double>) result,
                    environment.getLocale());
            // Id of the first field in the generated sequence. The listener captures it and uses
            // it to look up the chosen container element in the action data.
            final String fieldId = sd.getSequence().getFields().get(0).getId();
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
            cs.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
            cs.setListener(new ScreenAdapter() {
                @Override
                public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
                    // Both the selected container and the "curr-range" value must be present as
                    // InputElements. Any other action, or Next without them, just restores the
                    // module.
                    if (ActionType.isNext(action) && data.get(fieldId) instanceof InputElement
                            && data.get("curr-range") instanceof InputElement) {
                        InputElement box = (InputElement) data.get(fieldId);
                        // The screen number is shifted down by one before it goes to the machine
                        // call, so a box value of "3" becomes container 2. A non-numeric value
                        // makes parseInt throw out of onAction.
                        final int container = Integer.parseInt(box.getValue()) - 1;
                        final double full = Double.parseDouble(((InputElement) data.get("curr-range")).getValue());
                        context.getTaskExecutor().execute(new Task() {
                            public String getMessage() {
                                return B.get("Module.input.coffee.request.wait", environment.getLocale());
                            }

                            public Object execute() {
                                try {
                                    CoffeeMachine.getDefaultInstance().updateFullness(container, full);
                                    return null;
                                } catch (Exception ex) {
                                    return ex;
                                }
                            }

                            public void onResult(Object r) {
                                // The module is restored in both outcomes; only a returned
                                // exception adds the error dialog.
                                module.restore();
                                if (r instanceof Exception) {
                                    context.showDialog(ComponentFactory.getInstance().createDialog(DialogType.Error,
                                            B.get("Module.input.coffee.message.error.connection", environment.getLocale()), 15,
                                            DC.cases(1, environment.getLocale()), UserCase.Ok));
                                }
                            }
                        });
                    } else {
                        module.restore();
                    }
                }
            });
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (Exception ex) {
            context.showDialog(ComponentFactory.getInstance().createDialog(DialogType.Error,
                    B.get("Module.input.coffee.message.error.connection", environment.getLocale()), 15,
                    DC.cases(1, environment.getLocale()), UserCase.Ok));
        }
    }
}
