/*
 * Writes a scenario file for service 1001 into a temporary folder, loads it through ScenarioStore
 * and checks what was parsed: the start screen, the single-check payment flag, the type of the sum
 * screen and the account field's validator. It then runs the first screen's Next action twice with
 * different data and records which screen the action asks to show each time.
 */
package ru.torteza.parser.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.TestEnvironment;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.SumScreenDescription;

public class ScenarioStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A service scenario is read from its file; the Next action of its first screen goes where its condition says. */
    @Test
    public void scenarioLoadsAndNextActionChoosesScreen() throws Exception {
        File dir = tmp.newFolder();
        // The file is named by the service id, 1001.xml, and getScenario(1001, ...) reads it back
        // from the same folder.
        Files.write(new File(dir, "1001.xml").toPath(), ("<scenario begin='account'>"
                + "<payment single-check='true'/>"
                + "<screen id='account' type='letter' title='Лицевой счет'>"
                + "<text-field id='account' max-length='8'><verify><regex>\\d{6,8}</regex></verify></text-field>"
                + "<action type='next'><if expression=\"account == '000000'\">"
                + "<then><show screen='exit'/></then><else><show screen='sum'/></else></if></action>"
                + "</screen>"
                + "<screen id='sum' type='sum'><action type='next'><show screen='pay'/></action></screen>"
                + "</scenario>").getBytes(StandardCharsets.UTF_8));

        Scenario s = new ScenarioStore(dir.getPath(), null).getScenario(1001, new Locale("ru"));
        assertEquals("account", s.getBegin());
        assertTrue(s.getPaymentParams().isSingleCheck());
        assertTrue(s.getScreenById("sum").getDescription() instanceof SumScreenDescription);
        AdvancedScreenDescription first = s.getScreenById(s.getBegin());
        TextField tf = (TextField) first.getDescription().getSequence().getFields().get(0);
        // 1234567 has seven digits, within the six to eight that the regex allows.
        assertTrue(tf.getValidator().validate("1234567"));

        final List<String> shown = new ArrayList<String>();
        // Only showScreen is overridden; it records the screen id instead of showing anything.
        TestEnvironment env = new TestEnvironment() {
            public void showScreen(String next, Map<String, Object> data) { shown.add(next); }
        };
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("account", new InputElement("account", "Лицевой счет", "1234567"));
        // With account 1234567 the condition is false, so sum is shown; with 000000 it is true and
        // exit is shown, which gives the list [sum, exit].
        new ActionContext(env, null, first.getActionMap().getActionByType("next").getSequence(), data, (short) 1).execute();
        data.put("account", new InputElement("account", "Лицевой счет", "000000"));
        new ActionContext(env, null, first.getActionMap().getActionByType("next").getSequence(), data, (short) 1).execute();
        assertEquals("[sum, exit]", shown.toString());
    }
}
