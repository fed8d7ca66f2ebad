/*
 * Unpacks a prepare-drink reply with the same slot layout as the readiness reply: slot 0 goes to
 * the Answer base, slot 2 is the block code, slots 3 to 11 hold nine status values, and slot 1 is
 * not read. Every stored field has a getter.
 */
package coffee.machine.model.Answer;

public class PrepareDrinkAnswer extends Answer {
    private int blockCode;
    private int statusContainerC;
    private int statusContainer1;
    private int statusContainer2;
    private int statusContainer3;
    private int statusContainer4;
    private int statusContainerS;
    private int statusDispenserCup;
    private int statusDispenserMix;
    private int statusWaterConteiner;
    
    /**
     * Requires an array of at least twelve elements. Each index maps to one field, so index 9
     * always lands in statusDispenserCup and index 11 in statusWaterConteiner.
     */
    public PrepareDrinkAnswer(int [] answer) {
        super(answer[0]);
        blockCode = answer[2];
        statusContainerC = answer[3];
        statusContainer1 = answer[4];
        statusContainer2 = answer[5];
        statusContainer3 = answer[6];
        statusContainer4 = answer[7];
        statusContainerS = answer[8];
        statusDispenserCup = answer[9];
        statusDispenserMix = answer[10];
        statusWaterConteiner = answer[11];
    }
    
    public int getBlockCode() {
        return blockCode;
    }

    public int getStatusContainerC() {
        return statusContainerC;
    }

    public int getStatusContainer1() {
        return statusContainer1;
    }

    public int getStatusContainer2() {
        return statusContainer2;
    }

    public int getStatusContainer3() {
        return statusContainer3;
    }

    public int getStatusContainer4() {
        return statusContainer4;
    }

    public int getStatusContainerS() {
        return statusContainerS;
    }

    public int getStatusDispenserCup() {
        return statusDispenserCup;
    }

    public int getStatusDispenserMix() {
        return statusDispenserMix;
    }

    public int getStatusWaterConteiner() {
        return statusWaterConteiner;
    }
}
