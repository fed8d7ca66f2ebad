/*
 * Builds the standard letter keyboard, whose three staggered rows of letter keys sit in a
 * 51-column TableLayout. Backspace and a two-row enter key take the right edge. A nested bottom
 * panel holds caps, the set keys and space. Each letter key spans three table columns, and the
 * middle row is shifted by two columns. Letter keys and backspace are registered with the
 * inherited actionListener.
 */
package ru.torteza.gui2.keyboard.letter;

import info.clearthought.layout.TableLayout;

import java.awt.Color;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.loader.SetLoader;

/**
 * Построение GUI стандартной клавиатуры
 */
public class StandartLetterKeyboard extends BaseLetterKeyboard {
    
    /**
     * Transparent inner panel for the bottom row, with its own five-column layout, so its key
     * widths do not depend on the letter grid.
     */
    private JPanel bottom;
    
    
    public StandartLetterKeyboard (StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard){
        super(factory, setLoader, digitalKeyboard);
        // Fifty-one columns: 26 even ones at 1/26 of the width each, with FILL gaps between them
        // that get what remains.
        double[] cols = new double[51];
        for (int i = 0;i < cols.length; i++){
            if (i % 2 == 0){
                cols[i] = 1.0/26.0;
            }
            else{
                cols[i] = -1.0;
            }
        }
        
        // Four 0.25 rows, at indices 0, 2, 4 and 6, fill the height. Rows 0 to 4 hold letters and
        // row 6 holds the bottom panel.
        double[] rows = {0.25, -1,0.25, -1,0.25, -1,0.25};
        main.setLayout(new TableLayout(cols, rows));
        letters = new ClickButton[3][];
        letters[0] = new ClickButton[12];
        letters[1] = new ClickButton[11];
        letters[2] = new ClickButton[11];
        for (int i = 0; i < letters[0].length; i++){
            ClickButton cb = factory.createKey(0, i);
            cb.addActionListener(actionListener);
            letters[0][i] = cb;
            // Top row: key i spans columns i*4 to i*4+2, so the twelfth key (i=11) covers 44 to
            // 46. That leaves 48 to 50 for backspace.
            main.add(cb, ""+(i*4)+",0,"+(i*4+2)+",0");
        }
        for (int i = 0; i < letters[1].length; i++){
            ClickButton cb = factory.createKey(1, i);
            cb.addActionListener(actionListener);
            letters[1][i] = cb;
            // The middle row is offset by two columns, so key i spans 2+i*4 to i*4+4. The last key
            // (i=10) ends at column 44.
            main.add(cb, ""+(2+i*4)+",2,"+(i*4+4)+",2");
        }
        for (int i = 0; i < letters[2].length; i++){
            ClickButton cb = factory.createKey(2, i);
            cb.addActionListener(actionListener);
            letters[2][i] = cb;
            // The bottom letter row uses the same spans as the top row. Its last key (i=10) ends
            // at column 42.
            main.add(cb, ""+(i*4)+",4,"+(i*4+2)+",4");
        }
        backspace.addActionListener(actionListener);
        main.add(backspace, "48,0,50,0");
        // Enter covers columns 46 to 50 across rows 2 to 4, so it is two letter rows tall.
        main.add(enter, "46,2,50,4");
        bottom = new JPanel();
        bottom.setOpaque(false);
        // Five absolute column widths, each passed through Scaler.x, for caps, set1, space, set2
        // and set3 in that order. Space gets the widest slot.
        bottom.setLayout(new TableLayout(new double[]{Scaler.x(126), Scaler.x(126), Scaler.x(439), Scaler.x(126), Scaler.x(126)}, new double[]{-1}));
        // The bottom panel spans every column of row 6.
        main.add(bottom, "0,6,50,6");
        caps.setForeground(Color.red);
        bottom.add(caps, "0,0");
        bottom.add(set1, "1,0");
        bottom.add(space, "2,0");
        bottom.add(set2, "3,0");
        bottom.add(set3, "4,0");
    }
    
}
