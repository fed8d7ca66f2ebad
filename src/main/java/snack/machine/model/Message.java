package snack.machine.model;

/**
 * One request to the snack machine: the command code, the byte size of its answer and the bytes
 * to send.
 */
public class Message {
	private final int command;
	private final int answerBytesSize;
	private final byte[] request;

	public Message(int command, int answerBytesSize, byte[] request) {
		this.command = command;
		this.answerBytesSize = answerBytesSize;
		this.request = request;
	}

	public int getCommand() {
		return command;
	}

	public int getAnswerBytesSize() {
		return answerBytesSize;
	}

	public byte[] getRequest() {
		return request;
	}
}
