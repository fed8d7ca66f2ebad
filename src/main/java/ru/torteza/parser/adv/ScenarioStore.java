/*
 * Finds a service's scenario file by code and language, reads it as DOM and builds a Scenario from
 * the root attributes, prefill keys, payment settings and screens. Each screen goes through
 * ScreenParser with one shared FormParserContext for the locale, and its action bodies become
 * ActionElement trees, with then, else, case and default blocks converted recursively. A missing
 * file, an unknown action tag or a begin attribute that names no screen ends the parse with
 * ParseException.
 */
package ru.torteza.parser.adv;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.conditional.Case;
import ru.torteza.input.model.advanced.actions.conditional.If;
import ru.torteza.input.model.advanced.actions.conditional.Switch;
import ru.torteza.input.model.advanced.actions.simple.SetSumLimit;
import ru.torteza.input.model.advanced.actions.simple.ShowScreen;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.v2.FormParserContext;
import ru.torteza.parser.uni.v2.FormParserW3C;
import ru.torteza.parser.uni.v2.ScreenParser;

/**
 * Сценарии услуг из папки сценариев: файл &lt;код услуги&gt;_&lt;язык&gt;.xml, а без него
 * &lt;код услуги&gt;.xml.
 * <pre>
 * &lt;scenario begin="main" begin-process="..." begin-template="..." change-number="..." card-handler="..."&gt;
 *   &lt;prefill key="account"/&gt;
 *   &lt;payment key="cart" distribution="consistent" allow-return="true" single-check="true" first-params-context="false"/&gt;
 *   &lt;screen id="main" type="letter" title="..."&gt;
 *     &lt;text-field id="account" .../&gt;                   (поля - как в форме, FormParserW3C)
 *     &lt;action type="next" title="..."&gt; элементы &lt;/action&gt;
 *   &lt;/screen&gt;
 * &lt;/scenario&gt;
 * </pre>
 * Элементы действия: &lt;show screen="id|pay|exit|previous"/&gt;,
 * &lt;if expression="..."&gt; или &lt;if arg1="..." condition="..." arg2="..."&gt; с &lt;then&gt; и
 * &lt;else&gt;, &lt;switch expression|value="..."&gt; с &lt;case value|expression="..."&gt; и
 * &lt;default&gt;, &lt;set-sum-limit key="..." type="units|decimals" target="min|max"/&gt;.
 */
public class ScenarioStore {

    private static final Logger log = Logger.getLogger("adv");

    private final String scenarioPath;
    private final String dataPath;

    /**
     * @param scenarioPath папка сценариев
     * @param dataPath вторая папка вызывающего модуля (сценарии из нее не читаются)
     */
    public ScenarioStore(String scenarioPath, String dataPath) {
        this.scenarioPath = scenarioPath;
        this.dataPath = dataPath;
    }

    /**
     * Tries the language file first, then the plain one; a null locale goes straight to the plain
     * name. For code 42 and a Russian locale it checks 42_ru.xml, then 42.xml, and throws if
     * neither is a regular file.
     */
    public Scenario getScenario(int code, Locale locale) throws ParseException {
        File file = null;
        if (locale != null) {
            file = new File(scenarioPath, code + "_" + locale.getLanguage() + ".xml");
        }
        // isFile rather than exists, so a directory bearing the scenario name is passed over.
        if (file == null || !file.isFile()) {
            file = new File(scenarioPath, code + ".xml");
        }
        if (!file.isFile()) {
            throw new ParseException("Scenario for " + code + " is not found in " + scenarioPath);
        }
        log.info("Scenario file: " + file);
        return parse(FormParserW3C.load(file), locale);
    }

    static Scenario parse(Element root, Locale locale) throws ParseException {
        Scenario s = new Scenario();
        // attr gives null for an absent attribute, so unset root settings stay null rather than
        // empty strings.
        s.setBegin(attr(root, "begin"));
        s.setBeginProcess(attr(root, "begin-process"));
        s.setBeginTemplate(attr(root, "begin-template"));
        s.setChangeNumber(attr(root, "change-number"));
        s.setCardHandler(attr(root, "card-handler"));
        List<String> prefill = new ArrayList<String>();
        for (Element e : FormParserW3C.children(root, "prefill")) {
            // DOM getAttribute returns an empty string for a missing attribute, so a bare prefill
            // element adds an empty key.
            prefill.add(e.getAttribute("key"));
        }
        s.setPrefillItem(prefill);
        // Each payment element sets the params again, so the last one in the file is the one kept.
        for (Element e : FormParserW3C.children(root, "payment")) {
            PaymentParams pp = new PaymentParams();
            pp.setKey(attr(e, "key"));
            pp.setDistributionType(attr(e, "distribution"));
            // parseBoolean is true only for "true" in any letter case; absent or other values give
            // false.
            pp.setAllowReturn(Boolean.parseBoolean(e.getAttribute("allow-return")));
            pp.setSingleCheck(Boolean.parseBoolean(e.getAttribute("single-check")));
            pp.setFirstParamsContext(Boolean.parseBoolean(e.getAttribute("first-params-context")));
            s.setPaymentParams(pp);
        }
        FormParserContext ctx = new FormParserContext(locale);
        for (Element e : FormParserW3C.children(root, "screen")) {
            ScreenDescription sd = ScreenParser.parseScreen(ctx, e);
            List<Action> actions = new ArrayList<Action>();
            for (Element a : FormParserW3C.children(e, "action")) {
                // type is read with getAttribute, so a missing type becomes an empty string, while
                // a missing title becomes null.
                Action action = new Action(a.getAttribute("type"), attr(a, "title"));
                action.setSequence(elements(a));
                actions.add(action);
            }
            // Actions keep their file order in the ActionMap stored with the screen under the
            // screen's id.
            s.getScreens().put(sd.getId(), new AdvancedScreenDescription(sd, new ActionMap(actions.toArray(new Action[0]))));
        }
        // Checked only after every screen has been added, so a missing begin attribute or one
        // naming no screen fails here.
        if (s.getBegin() == null || s.getScreenById(s.getBegin()) == null) {
            throw new ParseException("Begin screen '" + s.getBegin() + "' is not found");
        }
        return s;
    }

    /**
     * Converts the direct child elements of parent into action elements in document order,
     * recursing into nested bodies; a null parent, as for an if with no then or else block, gives
     * an empty list.
     */
    private static List<ActionElement> elements(Element parent) throws ParseException {
        List<ActionElement> result = new LinkedList<ActionElement>();
        if (parent == null) {
            return result;
        }
        // A null name makes children return every child element, so any tag not handled below is
        // rejected.
        for (Element e : FormParserW3C.children(parent, null)) {
            String name = e.getNodeName();
            if ("show".equals(name)) {
                result.add(new ShowScreen(e.getAttribute("screen")));
            } else if ("if".equals(name)) {
                If i = new If();
                i.setExpression(attr(e, "expression"));
                i.setArg1(attr(e, "arg1"));
                i.setCondition(attr(e, "condition"));
                i.setArg2(attr(e, "arg2"));
                // first returns null when the block is absent, and the recursive call turns that
                // into an empty list.
                i.setThenElements(elements(first(e, "then")));
                i.setElseElements(elements(first(e, "else")));
                result.add(i);
            } else if ("switch".equals(name)) {
                Switch sw = new Switch();
                sw.setExpression(attr(e, "expression"));
                sw.setValue(attr(e, "value"));
                List<Case> cases = new ArrayList<Case>();
                for (Element c : FormParserW3C.children(e, "case")) {
                    Case cs = new Case();
                    cs.setValue(attr(c, "value"));
                    cs.setExpression(attr(c, "expression"));
                    cs.setSequence(elements(c));
                    cases.add(cs);
                }
                sw.setCases(cases);
                // Only the first default block is read; the default case gets a sequence but no
                // value or expression.
                Element def = first(e, "default");
                if (def != null) {
                    Case cs = new Case();
                    cs.setSequence(elements(def));
                    sw.setDefaultCase(cs);
                }
                result.add(sw);
            } else if ("set-sum-limit".equals(name)) {
                result.add(new SetSumLimit(attr(e, "key"), attr(e, "type"), attr(e, "target")));
            } else {
                throw new ParseException("Unknown action element: " + name);
            }
        }
        return result;
    }

    private static Element first(Element root, String name) {
        List<Element> l = FormParserW3C.children(root, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    @Override
    public String toString() {
        return "ScenarioStore{scenarioPath=" + scenarioPath + ", dataPath=" + dataPath + '}';
    }
}
