/*
 * Caps the line count of a Swing document. After each insertion it schedules a trim that deletes
 * the oldest lines from the start, so that at most maxLines remain. Removals and attribute changes
 * are ignored, so the trim's own removal does not schedule another trim.
 */
package ru.torteza.module.input.admin.log;

import java.awt.EventQueue;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Держит в документе не больше maxLines строк: лишние удаляются с начала.
 */
public class LimitLinesDocumentListener implements DocumentListener {

    private final int maxLines;

    public LimitLinesDocumentListener(int maxLines) {
        this.maxLines = maxLines;
    }

    public void insertUpdate(final DocumentEvent e) {
        // The trim is deferred with invokeLater because a document must not be changed from inside
        // one of its own listener callbacks.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                removeLines(e.getDocument());
            }
        });
    }

    public void removeUpdate(DocumentEvent e) {
    }

    public void changedUpdate(DocumentEvent e) {
    }

    private void removeLines(Document document) {
        Element root = document.getDefaultRootElement();
        int excess = root.getElementCount() - maxLines;
        if (excess > 0) {
            try {
                document.remove(0, root.getElement(excess - 1).getEndOffset());
            } catch (BadLocationException ex) {
                // документ уже изменился
            }
        }
    }
}
