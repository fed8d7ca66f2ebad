/*
 * Reads the status reply from the decoded answer array: result, mode, status and slot count at
 * indices 2 to 5.
 */
package snack.machine.model.Answer;

/**
 * Status answer, format {1,1,1,1,1,2}: command, length, result, mode, status, number of snack
 * slots.
 */
public class StatusSMAnswer extends Answer {
	private int result;
	private int mode;
	private int status;
	private int snackAmount;

	/**
	 * Each element must be a non-null Integer; otherwise the cast or the unboxing throws.
	 */
	public StatusSMAnswer(Object[] answer) {
		super(answer);
		result = (Integer) answer[2];
		mode = (Integer) answer[3];
		status = (Integer) answer[4];
		snackAmount = (Integer) answer[5];
	}

	public int getResult() {
		return result;
	}

	public int getMode() {
		return mode;
	}

	public int getStatus() {
		return status;
	}

	public int getSnackAmount() {
		return snackAmount;
	}
}
