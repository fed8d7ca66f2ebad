package ru.torteza.input.model.advanced;

import java.util.Map;

import ru.torteza.input.model.advanced.actions.dialog.DialogAction;

/** Script host for the tests: does nothing unless a test overrides a method. */
public class TestEnvironment implements Environment {
    public void showDialog(DialogAction dialog) { }
    public void showScreen(String nextScreen, Map<String, Object> localData) { }
    public void showError(Exception ex) { }
    public void execute(AsyncTask task) { task.onResult(task.execute()); }
    public AdvancedHardwareApi getHardwareApi() { return null; }
}
