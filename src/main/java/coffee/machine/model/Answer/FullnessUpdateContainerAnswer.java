/*
 * Holds a fullness-update reply laid out like the plain fullness reply: the base takes slot 0, the
 * block code is slot 2, the container is slot 3, and the fullness arrives as a separate double.
 * Unlike that class, it prints all three fields through toString.
 */
package coffee.machine.model.Answer;

public class FullnessUpdateContainerAnswer extends Answer {

    private int blockCode;
    private int container;
    private double fullness;

    public FullnessUpdateContainerAnswer(int[] answer, double fullness) {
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

    @Override
    public String toString() {
        return "FullnessUpdateContainerAnswer{" + "blockCode=" + blockCode + ", container="+container+", fullness=" + fullness + '}';
    }
    
}
