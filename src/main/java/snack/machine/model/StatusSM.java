/*
 * Copies the fields of a status answer into a plain snapshot. Only the slot count has a getter;
 * the other fields are visible through toString.
 */
package snack.machine.model;

import snack.machine.model.Answer.StatusSMAnswer;

/**
 * State of the snack machine from one status request.
 */
public class StatusSM {
	private int result;
	private int mode;
	private int status;
	private int snackAmount;

	public StatusSM(StatusSMAnswer answer) {
		result = answer.getResult();
		mode = answer.getMode();
		status = answer.getStatus();
		snackAmount = answer.getSnackAmount();
	}

	public int getSnackAmount() {
		return snackAmount;
	}

	/**
	 * Prints all four fields, including those without getters.
	 */
	@Override
	public String toString() {
		return "StatusSM{result=" + result + ", mode=" + mode + ", status=" + status
				+ ", snackAmount=" + snackAmount + "}";
	}
}
