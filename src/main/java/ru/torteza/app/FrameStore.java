package ru.torteza.app;

import ru.torteza.gui.component.BaseFrame;

/**
 * Holds the program's main window, set once at start.
 */
public final class FrameStore {
    private static BaseFrame frame;

    private FrameStore() {
    }

    public static BaseFrame getFrame() {
        return frame;
    }

    public static void setFrame(BaseFrame frame) {
        FrameStore.frame = frame;
    }
}
