/*
 * Builds forms and single screens from XML. Each screen element becomes a ScreenDescription, the
 * sum subtype for money-entry screens, with its optional attributes, barcode scanner and the
 * fields parsed by FormParserW3C. A form is the screens in document order.
 */
package ru.torteza.parser.uni.v2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.field.barcode.BarcodeParser;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.parser.ParseException;

/**
 * Разбор экранов XML формы (формат - в FormParserW3C): форма - последовательность экранов.
 */
public final class ScreenParser {

    private ScreenParser() {
    }

    /**
     * Each call makes its own FormParserContext for the locale; root children other than screen
     * are ignored.
     */
    public static Form parse(File file, Locale locale) throws ParseException {
        Element root = FormParserW3C.load(file);
        FormParserContext ctx = new FormParserContext(locale);
        List<ScreenDescription> screens = new ArrayList<ScreenDescription>();
        for (Element e : FormParserW3C.children(root, "screen")) {
            screens.add(parseScreen(ctx, e));
        }
        return new Form(new ScreenSequence(screens));
    }

    /**
     * Экран: атрибуты id, type (экран "sum" и его варианты "sum-..." - экран внесения денег),
     * decor, title, sound, поля и необязательный &lt;barcode regex="..." keys="k1,k2"
     * disable-next="true"/&gt; - разбор штрихкода (группа i выражения - значение ключа i).
     */
    public static ScreenDescription parseScreen(FormParserContext ctx, Element screen) throws ParseException {
        String type = screen.getAttribute("type");
        // A missing type reads as an empty string and gives the plain description; "sum" and
        // "sum-cash" give the sum one, while "summary" does not, since it neither equals "sum" nor
        // starts with "sum-".
        ScreenDescription sd = type.equals("sum") || type.startsWith("sum-") ? new SumScreenDescription() : new ScreenDescription();
        sd.setType(type);
        sd.setId(screen.getAttribute("id"));
        if (screen.hasAttribute("sound")) {
            sd.setSound(screen.getAttribute("sound"));
        }
        for (Element bc : FormParserW3C.children(screen, "barcode")) {
            try {
                // Compiled only to check it early; the regex string itself goes to BarcodeParser.
                Pattern.compile(bc.getAttribute("regex"));
            } catch (PatternSyntaxException ex) {
                throw new ParseException("Wrong barcode regex: " + bc.getAttribute("regex"), ex);
            }
            // Keys split on commas with spaces trimmed, so "account, sum" gives [account, sum];
            // key i takes group i of the match.
            sd.setBarcodeScanner(new BarcodeScanner(new BarcodeParser(bc.getAttribute("regex"),
                    Arrays.asList(bc.getAttribute("keys").split("\\s*,\\s*"))),
                    Boolean.parseBoolean(bc.getAttribute("disable-next"))));
        }
        if (screen.hasAttribute("decor")) {
            sd.setDecor(screen.getAttribute("decor"));
        }
        if (screen.hasAttribute("title")) {
            sd.setTitle(screen.getAttribute("title"));
        }
        // Fields are parsed last, after every screen attribute has been set.
        sd.setSequence(FormParserW3C.parseFields(ctx, screen));
        return sd;
    }

}
