package coffee.machine.model;

import coffee.machine.model.Answer.ChangeModeAnswer;

/**
 * Result of a mode change: the block code (0 = done) and the mode the machine reports.
 */
public class StatusChangeMode {
    private int blockCode;
    private int mode;

    public StatusChangeMode(ChangeModeAnswer answer) {
        blockCode = answer.getBlockCode();
        mode = answer.getMode();
    }
}
