package ru.torteza.update.updater;

import java.io.File;

/**
 * One update to run: where to take the files, who confirms, the application folder, the staging
 * folder and who gets the events.
 */
public class UpdateRequest {
    private final UpdateStore updateStore;
    private final UpdateControl updateControl;
    private final File appDir;
    private final File updateDir;
    private final StateListener stateListener;

    public UpdateRequest(UpdateStore updateStore, UpdateControl updateControl, File appDir, File updateDir,
            StateListener stateListener) {
        this.updateStore = updateStore;
        this.updateControl = updateControl;
        this.appDir = appDir;
        this.updateDir = updateDir;
        this.stateListener = stateListener;
    }

    public UpdateStore getUpdateStore() {
        return updateStore;
    }

    public UpdateControl getUpdateControl() {
        return updateControl;
    }

    public File getAppDir() {
        return appDir;
    }

    public File getUpdateDir() {
        return updateDir;
    }

    public StateListener getStateListener() {
        return stateListener;
    }
}
