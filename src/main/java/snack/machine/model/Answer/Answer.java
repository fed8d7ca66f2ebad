package snack.machine.model.Answer;

/**
 * Base of the snack machine answers. Field 0 of every answer is the echo of the command code.
 */
public class Answer implements java.io.Serializable {
	protected final int command;

	public Answer(Object[] answer) {
		this.command = (Integer) answer[0];
	}
}
