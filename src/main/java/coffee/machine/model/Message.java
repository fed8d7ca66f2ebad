package coffee.machine.model;

/**
 * One request to the coffee machine: the command code, the fixed size of its answer and the bytes
 * to send.
 */
public class Message {
    private final int command;
    private final int answerSize;
    private final byte[] request;

    public Message(int command, int answerSize, byte[] request) {
        this.command = command;
        this.answerSize = answerSize;
        this.request = request;
    }

    public int getCommand() {
        return command;
    }

    public int getAnswerSize() {
        return answerSize;
    }

    public byte[] getRequest() {
        return request;
    }
}
