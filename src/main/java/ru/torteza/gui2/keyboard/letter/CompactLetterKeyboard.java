/*
 * Builds the compact letter keyboard as a TableLayout grid of four rows of nine letter keys, with
 * a bottom row for caps, space, backspace and three set keys. Keys come from the factory by row
 * and column index. Each letter key and backspace is registered with the inherited actionListener.
 * The layout places keys only in even table columns and rows. The odd columns and rows sit between
 * them as gaps.
 */
package ru.torteza.gui2.keyboard.letter;

import info.clearthought.layout.TableLayout;

import java.awt.Color;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.loader.SetLoader;

public class CompactLetterKeyboard extends BaseLetterKeyboard {
    
    /**
     * The fields main, letters, caps, space, backspace, set1, set2, set3 and actionListener are
     * used here without being assigned, so the super constructor must have set them before the
     * grid is built.
     */
    public CompactLetterKeyboard (StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard){
        super(factory, setLoader, digitalKeyboard);
        // Seventeen columns alternate key and gap. The nine even indices 0 to 16 each take 1/9 of
        // the width.
        double[] cols = new double[17];
        for (int i = 0;i < cols.length; i++){
            if (i % 2 == 0){
                cols[i] = 1.0/9.0;
            }
            else{
                // -1.0 is TableLayout's FILL. The gap columns share whatever width the nine 1/9
                // fractions leave over.
                cols[i] = -1.0;
            }
        }
        
        // Five 0.2 key rows, at indices 0, 2, 4, 6 and 8, use up the whole height, with FILL gap
        // rows between them. Row 8 holds the control keys.
        double[] rows = {0.2, -1,0.2, -1,0.2, -1,0.2, -1, 0.2};
        main.setLayout(new TableLayout(cols, rows));
        // The grid is four letter rows of nine keys. Row i and key j map to table cell (j*2, i*2),
        // so key (2,3) lands at column 6, row 4.
        letters = new ClickButton[4][];
        for (int i = 0; i < 4; i++){
            letters[i] = new ClickButton[9];
            for (int j = 0; j < letters[i].length;j++){
                ClickButton cb = factory.createKey(i, j);
                cb.addActionListener(actionListener);
                letters[i][j] = cb;
                main.add(cb, ""+(j*2)+","+(i*2));
            }            
        }
        
        backspace.addActionListener(actionListener);
        caps.setForeground(Color.red);
        // Caps sits in the first key column of the bottom row. Set1, set2 and set3 fill the last
        // three key columns, 12, 14 and 16.
        main.add(caps, "0,8");
        // Space covers columns 2 to 8, which is four key columns, and backspace takes column 10.
        main.add(space, "2,8,8,8");
        main.add(backspace, "10,8");
        main.add(set1, "12,8");
        main.add(set2, "14,8");
        main.add(set3, "16,8");

    }
    
}
