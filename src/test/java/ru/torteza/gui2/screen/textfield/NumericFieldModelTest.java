/*
 * Checks NumericFieldModel input rules: a character filter given as a lambda over character and
 * position, limits of 3 unit and 2 decimal digits, listener calls after changes, a read-only mode,
 * and how setValue stores text.
 */
package ru.torteza.gui2.screen.textfield;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NumericFieldModelTest {

    @Test
    public void typedSumKeepsItsFormatAndFilter() {
        List<String> seen = new ArrayList<String>();
        // The filter refuses a '5' in the first position.
        NumericFieldModel m = new NumericFieldModel(3, 2, false, (ch, pos) -> !(pos == 0 && ch == '5'));
        m.addListener(seen::add);

        for (char ch : "51234,567".toCharArray()) {
            m.add(ch);
        }
        // '5' filtered, the fourth unit digit and the third decimal refused
        assertEquals("123,56", m.getValue());
        m.clearLast();
        assertEquals("123,5", m.getValue());
        // The listener's last call carries the value left after clearLast.
        assertEquals("123,5", seen.get(seen.size() - 1));

        m.setValue("7.05");
        // setValue keeps the dot, so this text is stored without the comma that was used when
        // typing.
        assertEquals("7.05", m.getValue());
    }

    @Test
    public void integerFieldRefusesLeadingZeroAndReadOnlyIgnoresKeys() {
        NumericFieldModel m = new NumericFieldModel(4, 0, false, (ch, pos) -> true);
        m.setValue("01234");
        // The leading zero is dropped, which leaves four digits, within the limit of 4.
        assertEquals("1234", m.getValue());

        NumericFieldModel ro = new NumericFieldModel(4, 0, true, (ch, pos) -> true);
        ro.setValue("12");
        ro.add('3');
        ro.clear();
        // A read-only model accepts setValue, while add and clear leave its value unchanged.
        assertEquals("12", ro.getValue());
    }
}
