package ru.torteza.input.model.advanced.actions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import ru.torteza.input.model.advanced.Environment;
import ru.torteza.input.model.advanced.TestEnvironment;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;

public class ScenarioDialogTest {

    /** A script waits on its dialog; the chosen button's sequence runs, then the script goes on. A cancel stops it. */
    @Test
    public void dialogChoiceContinuesScriptAndCancelStopsIt() {
        final List<String> log = new ArrayList<String>();
        Environment env = new TestEnvironment() {
            public void showDialog(DialogAction d) { log.add("dialog:" + d.getMessage()); }
            public void showError(Exception ex) { log.add("error"); }
        };
        ActionElement after = c -> log.add("after");
        Action ok = new Action("ok", "OK");
        ok.setSequence(Arrays.<ActionElement>asList(c -> { log.add("ok"); c.execute(); }));
        DialogAction dialog = new DialogAction(null, "t", "Pay {0}?", 15, "ok");
        dialog.setMessParams(Arrays.asList("sum"));
        dialog.setActionMap(new ActionMap(ok, new Action("cancel", "Cancel")));

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("sum", "100");
        new ActionContext(env, () -> log.add("cancelled"), Arrays.asList(dialog, after), data, (short) 1).execute();
        dialog.onSelectAction("ok");
        assertEquals("[dialog:Pay 100?, ok, after]", log.toString());

        log.clear();
        new ActionContext(env, () -> log.add("cancelled"), Arrays.asList(dialog, after), data, (short) 1).execute();
        dialog.onCancel();
        dialog.onSelectAction("cancel");
        assertEquals("[dialog:Pay 100?, cancelled]", log.toString());
    }
}
