package coffee.machine.model.Answer;

/**
 * Base of the coffee machine answers. Byte 0 of every answer is the echo of the command code.
 */
public class Answer {
    protected final int command;

    public Answer(int command) {
        this.command = command;
    }
}
