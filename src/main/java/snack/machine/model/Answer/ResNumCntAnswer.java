package snack.machine.model.Answer;

/**
 * Answer of the count and dispense commands, format {1,1,1,2,2}: command, length, result, snack
 * number, snack count. The dispense result (format {1,1,1,2,0}) carries the drop state in the
 * number field and no count (null).
 */
public class ResNumCntAnswer extends Answer {
	private Integer result;
	private Integer snackNumber;
	private Integer snackCount;

	public ResNumCntAnswer(Object[] answer) {
		super(answer);
		result = (Integer) answer[2];
		snackNumber = (Integer) answer[3];
		snackCount = (Integer) answer[4];
	}

	public Integer getResult() {
		return result;
	}

	public Integer getSnackNumber() {
		return snackNumber;
	}

	public Integer getSnackCount() {
		return snackCount;
	}
}
