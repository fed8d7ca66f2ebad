package ru.torteza.gui2.screen.custom;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.lock.LockScreen;

/**
 * Content screen of a locked terminal; init fills it and returns the popup shown over it.
 */
public interface ComplexLockScreen extends ContentScreen {

    public LockScreen init(LockScreenInit init);
}
