/*
 * Builds a single TextField from a "text-field" DOM element, copying its plain attributes onto the
 * field and handing the split, split-data, filter, verify and replaces children to the matching
 * factories, with the keyboard built from the element itself. The field's id is read back after
 * prefillField and passed to the max-length and validator helpers, so both must run after it. A
 * NumberFormatException raised anywhere in parsing, and a ValidatorCreatingException from the
 * verify child, are both rethrown as ParseException.
 */
package ru.torteza.parser.uni.v2;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.Validator;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.parser.FormFieldAnnotation;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.factory.KeyboardFactory;
import ru.torteza.parser.factory.filter.FilterFactory;
import ru.torteza.parser.factory.formatter.FormatterFactory;
import ru.torteza.parser.factory.modificator.ModificatorFactory;
import ru.torteza.parser.factory.validator.ValidatorCreatingException;
import ru.torteza.parser.factory.validator.ValidatorFactory;

@FormFieldAnnotation(name = "text-field")
class TextFieldParser extends FormFieldParser  {

    @Override
    public List<? extends IdentityField> parse( FormParserContext parserContext, Element root) throws ParseException {
        try {
            TextField tf = new TextField();
            prefillField(tf, root);
            tf.setDefaultValue(getAttribute(root, "default"));
            tf.setExampleValue(getAttribute(root, "example"));
            tf.setPrefix(getAttribute(root, "prefix"));
            tf.setPostfix(getAttribute(root, "postfix"));

            // getMaxLen receives whatever id prefillField left on the field, so this line must
            // stay after that call.
            tf.setMaxLength(getMaxLen(root, tf.getId(), FormParserW3C.getParams()));

            String sec = getAttribute(root, "secure");
            String ro = getAttribute(root, "read-only");
            String failRegex = getAttribute(root, "fail-regex");

            // Boolean.parseBoolean yields true only for "true" in any case, so a missing or other
            // value leaves the field non-secure and editable.
            tf.setSecure(Boolean.parseBoolean(sec));
            tf.setReadOnly(Boolean.parseBoolean(ro));
            tf.setFailRegex(failRegex);
            tf.setKeyboard(KeyboardFactory.createUni(root));

            tf.setFlags(getFlags(root));

            Element splitEl = getElement(root, "split");
            Element splitDataEl = getElement(root, "split-data");
            Element filterSection = getElement(root, "filter");

            // When the factory returns null, the field's formatter is left as it was rather than
            // set to null; the data formatter below follows the same rule.
            Formatter frm = FormatterFactory.createUni(splitEl);
            if (frm != null) {
                tf.setFormatter(frm);
            }

            frm = FormatterFactory.createUni(splitDataEl);
            if (frm != null) {
                tf.setDataFormatter(frm);
            }

            tf.setFilter(FilterFactory.createUni(filterSection));
            tf.setValidator(getValidator(root, tf.getId()));

            Element modifEl = getElement(root, "replaces");
            Modificator modificator = ModificatorFactory.createUni(modifEl);
            // When the factory returns null, VoidModificator is used instead, so the field always
            // ends up with a non-null modificator.
            if (modificator != null) {
                tf.setModificator(modificator);
            } else {
                tf.setModificator(new VoidModificator());
            }

            // The returned list always holds exactly this one field.
            return Collections.singletonList(tf);
        } catch (NumberFormatException ex) {
            throw new ParseException(ex);
        }
    }

    /**
     * Builds a validator from the verify child and passes it, with the field name and the parser's
     * shared params, to checkValidator; a creation failure becomes ParseException.
     */
    private Validator getValidator(Element root, String name) throws ParseException {
        try {
            Element verify = getElement(root, "verify");
            Validator validator = ValidatorFactory.createUni(verify);

            return checkValidator(validator, name, FormParserW3C.getParams());

        } catch (ValidatorCreatingException ex) {
            throw new ParseException(ex);
        }
    }
}
