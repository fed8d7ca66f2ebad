/*
 * Builds a snack slot from a count answer; its details are attached afterwards from a separate
 * info answer.
 */
package snack.machine.model;

import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Answer.SnackInfoAnswer;

/**
 * One snack slot: its number, the count left and its details.
 */
public class Snack implements java.io.Serializable {
	private int id;
	private int count;
	/**
	 * Stays null until setSnackInfo is called.
	 */
	private SnackInfoAnswer snackInfo;

	/**
	 * Unboxes the number and the count, so an answer whose count is null throws
	 * NullPointerException here.
	 */
	public Snack(ResNumCntAnswer answer) {
		id = answer.getSnackNumber();
		count = answer.getSnackCount();
	}

	public void setSnackInfo(SnackInfoAnswer snackInfo) {
		this.snackInfo = snackInfo;
	}

	public int getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public SnackInfoAnswer getSnackInfo() {
		return snackInfo;
	}
}
