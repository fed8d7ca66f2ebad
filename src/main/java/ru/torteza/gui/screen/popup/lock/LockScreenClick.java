package ru.torteza.gui.screen.popup.lock;

/**
 * A press on one of the numbered areas of the lock screen.
 */
public class LockScreenClick {

    private int areaId;

    public LockScreenClick(int areaId) {
        this.areaId = areaId;
    }

    public int getAreaId() {
        return areaId;
    }
}
