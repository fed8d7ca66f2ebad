/*
 * Base document that rejects any insertion that would exceed the maximum length or that contains a
 * character the subclass disallows.
 */
package ru.torteza.configurator.elements;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Текст не длиннее maxLen символов, только из допустимых символов.
 */
abstract class LimitedDocument extends PlainDocument {

    private int maxLen;

    LimitedDocument(int maxLen) {
        this.maxLen = maxLen;
    }

    protected abstract boolean isAllowed(char c);

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        // An insertion is all or nothing. With maxLen 4, a length of 3 and "12" pasted in, 3 + 2 >
        // 4, so nothing is inserted, not a truncated "1".
        for (char c : str.toCharArray()) {
            if (!isAllowed(c)) {
                return;
            }
        }
        if (getLength() + str.length() > maxLen) {
            return;
        }
        super.insertString(offs, str, a);
    }
}
