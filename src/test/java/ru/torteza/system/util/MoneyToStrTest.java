/*
 * Checks that SumFormatter.getMoney writes sums in Russian words for receipts, from an int in
 * kopecks and from doubles and a Sum in roubles, with kopecks as two digits and noun forms that
 * agree with the numbers.
 */
package ru.torteza.system.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.utils.SumFormatter;

public class MoneyToStrTest {

    @Test
    public void sumInWordsForReceipts() {
        // int in kopecks, double and Sum in roubles, as SumFormatter hands them on
        assertEquals("Сто двадцать три рубля 45 копеек", SumFormatter.getMoney(12345));
        assertEquals("Одна тысяча один рубль 01 копейка", SumFormatter.getMoney(1001.01));
        assertEquals("Двенадцать рублей 00 копеек", SumFormatter.getMoney(new Sum(12.0)));
        assertEquals("Два миллиона двадцать две тысячи рублей 02 копейки", SumFormatter.getMoney(2022000.02));
    }
}
