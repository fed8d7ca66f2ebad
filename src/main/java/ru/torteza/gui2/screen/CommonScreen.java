package ru.torteza.gui2.screen;

import javax.swing.JPanel;

import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * A screen of the skin, filled from a description and shown by the modules.
 */
public interface CommonScreen {

    public void init(ScreenDescription sd, ScreenInit si) throws InitException;

    public void setListener(ScreenListener listener);

    public KeyboardListener getKeyboardListener();

    public JPanel getPanel();

    public void onEvent(Event e);

    public ActionNotifier getActionNotifier();
}
