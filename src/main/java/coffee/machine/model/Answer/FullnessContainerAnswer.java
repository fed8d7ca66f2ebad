/*
 * Wraps a container-fullness reply: slot 0 feeds the Answer base, and slots 2 and 3 give the block
 * code and container. The fullness does not come from the array; it is passed in as a separate
 * double.
 */
package coffee.machine.model.Answer;

public class FullnessContainerAnswer extends Answer {
    private int blockCode;
    private int container;
    private double fullness;
    
    public FullnessContainerAnswer(int[] answer, double fullness) {
        super(answer[0]);
        blockCode = answer[2];
        container = answer[3];
        this.fullness = fullness;
    }

    public int getBlockCode() {
        return blockCode;
    }

    public int getContainer() {
        return container;
    }

    public double getFullness() {
        return fullness;
    }
}
