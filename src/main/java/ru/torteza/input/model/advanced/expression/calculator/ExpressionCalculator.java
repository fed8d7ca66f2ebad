/*
 * Evaluates a condition string against a data map with a recursive-descent parser. calculate
 * creates a fresh instance, and each precedence level gets its operands from the next tighter
 * level, from or() down to primary(). All methods share the text and a cursor, pos, which only
 * moves forward; eat skips whitespace and consumes an operator only if it matches at the cursor.
 * Values are computed while parsing and passed along as Boolean, Double, String or null, and bool,
 * number and num convert them when an operator needs a particular type.
 */
package ru.torteza.input.model.advanced.expression.calculator;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;

/**
 * Вычисляет выражения условий сценария над данными контекста.
 * <p>
 * Значения: числа (12, 1.5), строки ('abc' или "abc"), true, false, null и переменные -
 * ${ключ} (любой ключ данных) или имя из букв, цифр, '_', '#', '.'. InputElement дает свое
 * значение, TransactionSum - сумму в основных единицах.
 * Операции по убыванию приоритета: ( ), унарные ! и -, * /, + -, &lt; &lt;= &gt; &gt;=,
 * == !=, &amp;&amp;, ||. Сравнение чисел - числовое, иначе строк; "+" над строкой - склейка.
 * Результат: Boolean, Double или String.
 */
public final class ExpressionCalculator {

    private final String text;
    private final Map<String, Object> data;
    /**
     * Cursor into text. calculate requires it to reach the end of the text.
     */
    private int pos;

    private ExpressionCalculator(String text, Map<String, Object> data) {
        this.text = text;
        this.data = data;
    }

    public static Object calculate(String expression, Map<String, Object> data) throws CalculateException {
        // Null, empty and whitespace-only expressions are rejected before any parsing.
        if (expression == null || expression.trim().isEmpty()) {
            throw new CalculateException("Empty expression");
        }
        ExpressionCalculator c = new ExpressionCalculator(expression, data);
        // Starts at the loosest level so the whole expression is consumed. Any text left after
        // trailing whitespace is an error: "1 2" reads 1 and then fails on "2".
        Object result = c.or();
        c.skip();
        if (c.pos < c.text.length()) {
            throw new CalculateException("Unexpected '" + c.text.substring(c.pos) + "' in: " + expression);
        }
        return result;
    }

    private Object or() throws CalculateException {
        Object left = and();
        while (eat("||")) {
            Object right = and();
            // The right operand is always parsed and evaluated, so an error inside it, such as
            // division by zero, still throws. Java's || applies bool to it only when left is
            // false, so true || 'abc' gives true.
            left = bool(left) || bool(right);
        }
        return left;
    }

    private Object and() throws CalculateException {
        Object left = equality();
        while (eat("&&")) {
            Object right = equality();
            // As in or(): false && 'abc' gives false, because bool is never applied to the right
            // side.
            left = bool(left) && bool(right);
        }
        return left;
    }

    private Object equality() throws CalculateException {
        Object left = relation();
        while (true) {
            if (eat("==")) {
                // The chain is left-associative: a == b == c compares the Boolean from a == b with
                // c.
                left = equal(left, relation());
            } else if (eat("!=")) {
                left = !equal(left, relation());
            } else {
                return left;
            }
        }
    }

    private Object relation() throws CalculateException {
        Object left = additive();
        while (true) {
            // The two-character operators are tried first, and eat also refuses "<" or ">" when
            // "=" follows, so "<=" is never split into two tokens.
            String op = eat("<=") ? "<=" : eat(">=") ? ">=" : eat("<") ? "<" : eat(">") ? ">" : null;
            if (op == null) {
                return left;
            }
            Object right = additive();
            // Example: '10' < 9 compares 10.0 with 9.0 and gives false, because both sides parse
            // as numbers; 'b' > 'a' compares the strings and gives true.
            int c = compare(left, right);
            if ("<".equals(op)) {
                left = c < 0;
            } else if ("<=".equals(op)) {
                left = c <= 0;
            } else if (">".equals(op)) {
                left = c > 0;
            } else {
                left = c >= 0;
            }
        }
    }

    private Object additive() throws CalculateException {
        Object left = multiplicative();
        while (true) {
            if (eat("+")) {
                Object right = multiplicative();
                Double a = number(left);
                Double b = number(right);
                // Adds only when both sides parse as numbers; otherwise it joins the strings. For
                // example, 1 + 2 gives 3.0, '2' + '3' gives 5.0, 'a' + 1 gives "a1.0", and null
                // becomes "".
                left = (a != null && b != null) ? (Object) (a + b) : str(left) + str(right);
            } else if (eat("-")) {
                // Subtraction is numeric only; num throws if either side is not a number.
                left = num(left) - num(multiplicative());
            } else {
                return left;
            }
        }
    }

    private Object multiplicative() throws CalculateException {
        Object left = unary();
        while (true) {
            if (eat("*")) {
                left = num(left) * num(unary());
            } else if (eat("/")) {
                double d = num(unary());
                // The zero divisor is checked here because double division by zero gives infinity
                // or NaN instead of failing.
                if (d == 0) {
                    throw new CalculateException("Division by zero in: " + text);
                }
                left = num(left) / d;
            } else {
                return left;
            }
        }
    }

    private Object unary() throws CalculateException {
        if (eat("!")) {
            // Both unary operators recurse, so "!!x" and "--2" work. Unary minus binds tighter
            // than "*", so -2 * 3 is (-2) * 3.
            return !bool(unary());
        }
        if (eat("-")) {
            return -num(unary());
        }
        return primary();
    }

    private Object primary() throws CalculateException {
        skip();
        if (pos >= text.length()) {
            throw new CalculateException("Unexpected end of: " + text);
        }
        char ch = text.charAt(pos);
        if (ch == '(') {
            pos++;
            Object v = or();
            if (!eat(")")) {
                throw new CalculateException("')' expected in: " + text);
            }
            return v;
        }
        if (ch == '\'' || ch == '"') {
            // There are no escapes: a string ends at the next quote of the same kind, so a quote
            // of the other kind can appear inside, as in "it's".
            int end = text.indexOf(ch, pos + 1);
            if (end < 0) {
                throw new CalculateException("Unclosed string in: " + text);
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return s;
        }
        if (Character.isDigit(ch)) {
            int start = pos;
            // Digits and dots are read greedily, and Double.valueOf then decides, so "1.2.3" fails
            // with "Wrong number". ".5" does not start a number, and negative numbers come from
            // unary minus.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return Double.valueOf(text.substring(start, pos));
            } catch (NumberFormatException ex) {
                throw new CalculateException("Wrong number in: " + text, ex);
            }
        }
        if (text.startsWith("${", pos)) {
            // The name is everything up to the next '}', so ${...} can reach keys that contain
            // spaces or symbols a plain name cannot hold.
            int end = text.indexOf('}', pos);
            if (end < 0) {
                throw new CalculateException("Unclosed variable in: " + text);
            }
            String name = text.substring(pos + 2, end);
            pos = end + 1;
            return variable(name);
        }
        if (Character.isLetter(ch) || ch == '_' || ch == '#') {
            int start = pos;
            // A dot is part of the name, so "a.b" is looked up as one key.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                    || text.charAt(pos) == '_' || text.charAt(pos) == '#' || text.charAt(pos) == '.')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if ("true".equals(name)) {
                return Boolean.TRUE;
            } else if ("false".equals(name)) {
                return Boolean.FALSE;
            } else if ("null".equals(name)) {
                return null;
            }
            // Unknown names become null through variable(); a missing key is not an error here.
            return variable(name);
        }
        throw new CalculateException("Unexpected '" + ch + "' in: " + text);
    }

    private Object variable(String name) {
        // Without a data map, every variable is null.
        Object v = data == null ? null : data.get(name);
        if (v instanceof InputElement) {
            return ((InputElement) v).getValue();
        }
        if (v instanceof TransactionSum) {
            TransactionSum ts = (TransactionSum) v;
            // Example: a sum of 12345 with 2 fraction digits gives 12345 * 10^-2 = 123.45 as a
            // double.
            return ts.getSum() * Math.pow(10, -ts.getFractionDigits());
        }
        if (v instanceof Number) {
            // Other numeric types are widened to Double, because number() accepts only Double and
            // String.
            return ((Number) v).doubleValue();
        }
        // Booleans, strings and any other objects are returned unchanged; non-string objects then
        // take part only through toString in equality, ordering and "+".
        return v;
    }

    /**
     * Whitespace before the token is consumed even when the token does not match; every caller
     * tolerates this.
     */
    private boolean eat(String token) {
        skip();
        if (text.startsWith(token, pos)) {
            // "<" и ">" не должны съедать начало "<=", ">="; "!" - начало "!="
            if ((token.equals("<") || token.equals(">") || token.equals("!")) && text.startsWith("=", pos + 1)) {
                return false;
            }
            pos += token.length();
            return true;
        }
        return false;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean bool(Object v) throws CalculateException {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // Only the exact lowercase strings "true" and "false" are accepted; "TRUE", numbers and
        // null throw.
        if (v instanceof String && ("true".equals(v) || "false".equals(v))) {
            return Boolean.parseBoolean((String) v);
        }
        throw new CalculateException("Boolean expected, got " + v + " in: " + text);
    }

    private Double number(Object v) {
        if (v instanceof Double) {
            return (Double) v;
        }
        if (v instanceof String) {
            try {
                // A string that parses as a number counts as one, with a comma accepted as the
                // decimal mark: " 1,5 " gives 1.5. Booleans and null give null.
                return Double.valueOf(((String) v).trim().replace(',', '.'));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    private double num(Object v) throws CalculateException {
        Double d = number(v);
        if (d == null) {
            throw new CalculateException("Number expected, got " + v + " in: " + text);
        }
        return d;
    }

    private String str(Object v) {
        return v == null ? "" : v.toString();
    }

    private boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            // null equals only null, so null == 0 and null == '' are both false.
            return a == b;
        }
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            // Numeric when both sides parse, so 1 == '1.0' is true; otherwise the string forms are
            // compared, so true == 'true' is true.
            return x.compareTo(y) == 0;
        }
        return str(a).equals(str(b));
    }

    private int compare(Object a, Object b) throws CalculateException {
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        // null < 1 throws, whereas == and != accept null.
        if (a == null || b == null) {
            throw new CalculateException("Can't compare null in: " + text);
        }
        // The fallback is lexicographic by character code, so 'B' < 'a' is true.
        return str(a).compareTo(str(b));
    }
}
