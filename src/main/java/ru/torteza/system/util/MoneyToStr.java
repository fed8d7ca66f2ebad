/*
 * Spells a sum in Russian words without any instance state. Both public paths reduce the sum to a
 * long count of kopecks; convert splits it into rubles and kopecks, walks the ranks from billions
 * down, lets appendTriad spell each three-digit group and lets form pick the noun case. Kopecks
 * are always written as two digits followed by their noun.
 */
package ru.torteza.system.util;

/**
 * Сумма прописью: "Сто двадцать три рубля 45 копеек".
 * Целые суммы (int) - в копейках, как Sum и SumFormatter.format(int); дробные (double) - в рублях.
 */
public class MoneyToStr {

    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот",
            "шестьсот", "семьсот", "восемьсот", "девятьсот"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят",
            "шестьдесят", "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать",
            "четырнадцать", "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] UNITS_M = {"", "один", "два", "три", "четыре", "пять", "шесть",
            "семь", "восемь", "девять"};
    private static final String[] UNITS_F = {"", "одна", "две", "три", "четыре", "пять", "шесть",
            "семь", "восемь", "девять"};

    /** формы для 1, 2..4, 5..20 */
    private static final String[][] RANKS = {
            {"рубль", "рубля", "рублей"},
            {"тысяча", "тысячи", "тысяч"},
            {"миллион", "миллиона", "миллионов"},
            {"миллиард", "миллиарда", "миллиардов"}};
    private static final String[] KOPECKS = {"копейка", "копейки", "копеек"};

    /**
     * @param money сумма в рублях
     */
    public String getMoney(double money) {
        return format(money);
    }

    /**
     * @param money сумма в копейках
     */
    public String format(int money) {
        return convert(money);
    }

    /**
     * @param money сумма в рублях
     */
    public String format(double money) {
        // Rounds to the nearest kopeck, so 12.5 gives 1250 and 0.999 gives 100.
        return convert(Math.round(money * 100));
    }

    private String convert(long kopecks) {
        StringBuilder sb = new StringBuilder();
        if (kopecks < 0) {
            sb.append("минус ");
            kopecks = -kopecks;
        }
        long rub = kopecks / 100;
        // 12345 kopecks gives rub 123 and kop 45.
        int kop = (int) (kopecks % 100);
        if (rub == 0) {
            // A sum under one ruble reads, for example, "Ноль рублей 05 копеек".
            sb.append("ноль ").append(RANKS[0][2]);
        } else {
            StringBuilder words = new StringBuilder();
            for (int rank = RANKS.length - 1; rank >= 0; rank--) {
                long div = (long) Math.pow(1000, rank);
                // Picks the three-digit group of this rank: for rub 2005001, rank 2 gives 2, rank
                // 1 gives 5 and rank 0 gives 1, yielding "два миллиона пять тысяч один рубль".
                int triad = (int) (rub % (div * 1000) / div);
                // Empty higher groups are skipped, but rank 0 never is, so 1000 still ends with
                // the noun: "одна тысяча рублей".
                if (triad == 0 && rank > 0) {
                    continue;
                }
                // Thousands take feminine units: "одна тысяча", "две тысячи".
                appendTriad(words, triad, rank == 1);
                words.append(RANKS[rank][form(triad)]).append(' ');
            }
            sb.append(words.toString().trim());
        }
        sb.append(' ').append(kop < 10 ? "0" : "").append(kop).append(' ').append(KOPECKS[form(kop)]);
        // Capitalises the first letter, including the "м" of "минус".
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    private void appendTriad(StringBuilder sb, int n, boolean feminine) {
        if (n / 100 > 0) {
            sb.append(HUNDREDS[n / 100]).append(' ');
        }
        int rest = n % 100;
        // 10 to 19 are single words, so TENS index 1 is never reached; 215 gives "двести
        // пятнадцать", and 0 appends nothing.
        if (rest >= 10 && rest < 20) {
            sb.append(TEENS[rest - 10]).append(' ');
        } else {
            if (rest / 10 > 0) {
                sb.append(TENS[rest / 10]).append(' ');
            }
            if (rest % 10 > 0) {
                sb.append((feminine ? UNITS_F : UNITS_M)[rest % 10]).append(' ');
            }
        }
    }

    /** 0 - "один рубль", 1 - "два рубля", 2 - "пять рублей" */
    private static int form(long n) {
        long n100 = n % 100;
        long n10 = n % 10;
        // 11 to 14 take the plural form despite their last digit: 111 gives "рублей", while 21
        // gives "рубль" and 23 "рубля".
        if (n100 >= 11 && n100 <= 14) {
            return 2;
        }
        if (n10 == 1) {
            return 0;
        }
        if (n10 >= 2 && n10 <= 4) {
            return 1;
        }
        return 2;
    }
}
