/*
 * Turns a verify element into a validator, compiling each regex up front so a bad pattern fails
 * while the form loads, then returns either a numeric range validator or a regex validator with
 * optional excludes.
 */
package ru.torteza.parser.factory.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.Validator;

/**
 * Проверка из элемента "verify": дочерние &lt;regex&gt;выражение&lt;/regex&gt; (значение
 * целиком совпадает хотя бы с одним) и &lt;exclude&gt;выражение&lt;/exclude&gt; (не совпадает ни
 * с одним), либо &lt;range min="..." max="..."/&gt; (число хотя бы в одном диапазоне).
 * Без элемента - null.
 */
public final class ValidatorFactory {

    private ValidatorFactory() {
    }

    public static Validator createUni(Element verify) throws ValidatorCreatingException {
        if (verify == null) {
            return null;
        }
        List<String> regexes = new ArrayList<String>();
        List<String> excludes = new ArrayList<String>();
        List<Range> ranges = new ArrayList<Range>();
        NodeList nl = verify.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // Whitespace text and comments between tags are skipped.
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if ("regex".equals(e.getNodeName())) {
                regexes.add(checkRegex(e.getTextContent()));
            } else if ("exclude".equals(e.getNodeName())) {
                excludes.add(checkRegex(e.getTextContent()));
            } else if ("range".equals(e.getNodeName())) {
                try {
                    // Both bounds must parse as floats; a missing attribute yields an empty
                    // string, which fails and is reported as a wrong range.
                    ranges.add(new Range(Float.parseFloat(e.getAttribute("min")), Float.parseFloat(e.getAttribute("max"))));
                } catch (NumberFormatException ex) {
                    throw new ValidatorCreatingException("Wrong range: " + e.getAttribute("min") + ".." + e.getAttribute("max"), ex);
                }
            } else {
                throw new ValidatorCreatingException("Unknown verify element: " + e.getNodeName());
            }
        }
        // When ranges exist the result checks numbers only; exclude entries are not passed on, and
        // any regex entry gets the element rejected.
        if (!ranges.isEmpty()) {
            if (!regexes.isEmpty()) {
                throw new ValidatorCreatingException("Verify mixes regex and range");
            }
            return new NumericRangeValidator(ranges);
        }
        // Excludes alone are not enough, so an element with only excludes, or with no children,
        // fails.
        if (regexes.isEmpty()) {
            throw new ValidatorCreatingException("Verify has no rules");
        }
        return new RegexValidator(regexes, excludes.isEmpty() ? null : excludes);
    }

    private static String checkRegex(String regex) throws ValidatorCreatingException {
        // Trimmed first, so indentation around the pattern in the XML is not part of it; the
        // trimmed text is what gets stored.
        String r = regex.trim();
        try {
            Pattern.compile(r);
        } catch (PatternSyntaxException ex) {
            throw new ValidatorCreatingException("Wrong regex: " + r, ex);
        }
        return r;
    }
}
