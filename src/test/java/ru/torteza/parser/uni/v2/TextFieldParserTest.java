/*
 * Parses text-field XML with TextFieldParser under a Russian locale and checks the field it
 * builds: id, length, flags, keyboard, validator, formatter, modifier and filter. One test covers
 * a phone field that carries every kind of rule. The other covers a numeric range, a field with no
 * rules, and a regex that cannot compile.
 */
package ru.torteza.parser.uni.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.parser.ParseException;

public class TextFieldParserTest {

    /**
     * Encodes the string as UTF-8 before parsing so that Cyrillic titles come through, and returns
     * the root element.
     */
    private static Element xml(String s) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static TextField parse(String s) throws Exception {
        // The parser returns a list; only its first element is taken, as a TextField.
        return (TextField) new TextFieldParser().parse(new FormParserContext(new Locale("ru")), xml(s)).get(0);
    }

    /** A phone field from the form XML checks, filters, shows and sends its value as its rules say. */
    @Test
    public void fieldValidatesFormatsAndModifiesInput() throws Exception {
        TextField tf = parse("<text-field id='phone' title='Телефон' max-length='10' keyboard='digital' flags='2048'>"
                + "<verify><regex>9\\d{9}</regex><exclude>9{10}</exclude></verify>"
                + "<split-data mask='8(***)***-**-**' padding='_'/>"
                + "<filter type='digital'/>"
                + "<replaces><replace regex='^' value='7'/></replaces>"
                + "</text-field>");
        assertEquals("phone", tf.getId());
        assertEquals(10, tf.getMaxLength());
        assertEquals(2048, tf.getFlags());
        assertEquals(KeyboardType.Digital, tf.getKeyboard().getType());

        // The regex wants exactly ten digits starting with 9: nine digits fail, a leading 8 fails,
        // and ten nines hit the exclude rule and are rejected.
        assertTrue(tf.getValidator().validate("9161234567"));
        assertFalse(tf.getValidator().validate("916123456"));
        assertFalse(tf.getValidator().validate("8161234567"));
        assertFalse(tf.getValidator().validate("9999999999"));

        // Each star of the mask takes the next digit; with only 9161, the four digits fill the
        // first four stars and the rest show the padding character.
        assertEquals("8(916)123-45-67", tf.getDataFormatter().format("9161234567"));
        assertEquals("8(916)1__-__-__", tf.getDataFormatter().format("9161"));
        // Replacing the start of the string with 7 prefixes it, so 9161234567 becomes 79161234567.
        assertEquals("79161234567", tf.getModificator().modify("9161234567"));
        assertTrue(tf.getFilter().isAllowed('5', 0));
        assertFalse(tf.getFilter().isAllowed('a', 0));
    }

    /** Range rules check the number; a field without rules takes anything; a broken rule is a parse error. */
    @Test
    public void rangeRuleDefaultAndBrokenRule() throws Exception {
        TextField sum = parse("<text-field id='sum'><verify><range min='10' max='15000'/></verify></text-field>");
        // A comma works as the decimal separator; 9.99 is below the minimum of 10, and abc is not
        // a number.
        assertTrue(sum.getValidator().validate("10,50"));
        assertFalse(sum.getValidator().validate("9.99"));
        assertFalse(sum.getValidator().validate("abc"));

        TextField free = parse("<text-field id='comment'/>");
        assertTrue(free.getValidator().validate("любой текст"));
        assertEquals("abc", free.getModificator().modify("abc"));

        try {
            // The pattern ([0-9 leaves both a group and a character class open, so it cannot
            // compile and parsing must throw ParseException.
            parse("<text-field id='x'><verify><regex>([0-9</regex></verify></text-field>");
            fail("broken regex accepted");
        } catch (ParseException ex) {
            // expected
        }
    }
}
