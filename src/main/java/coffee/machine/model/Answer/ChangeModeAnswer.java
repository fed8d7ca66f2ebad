/*
 * Unpacks a mode-change reply array: slot 0 goes to the Answer base, slot 2 is the block code,
 * slot 3 the mode, and slot 1 is not read.
 */
package coffee.machine.model.Answer;

public class ChangeModeAnswer extends Answer {
    private int blockCode;
    private int mode;
    
    public ChangeModeAnswer(int[] answer) {
        super(answer[0]);
        blockCode = answer[2];
        mode = answer[3];
    }
    
    public int getBlockCode() {
        return blockCode;
    }
    
    public int getMode() {
        return mode;
    }
}
