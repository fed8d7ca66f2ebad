package ru.torteza.update.updater;

/**
 * Holds the update handler of the running program, so that the UI can queue update requests.
 */
public class UpdateSystem {
    private static UpdateHandler updateHandler;

    public static UpdateHandler getUpdateHandler() {
        return updateHandler;
    }

    public static void setUpdateHandler(UpdateHandler updateHandler) {
        UpdateSystem.updateHandler = updateHandler;
    }
}
