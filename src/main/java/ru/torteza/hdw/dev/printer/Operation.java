/*
 * Immutable job for a cash register printer: goods positions, a commission position, a message,
 * and cash and cashless sums, all fixed at construction.
 */
package ru.torteza.hdw.dev.printer;

public class Operation
{
	private final java.util.List<Position> goods;
	private final Position commission;
	private final int cashSum;
	private final int cashlessSum;
	private final String message;

	public Operation(java.util.List<Position> goods, Position commission, String message,
			int cashSum, int cashlessSum)
	{
		// The list reference is kept as passed, so later changes the caller makes to it show
		// through getGoods.
		this.goods = goods;
		this.commission = commission;
		this.message = message;
		this.cashSum = cashSum;
		this.cashlessSum = cashlessSum;
	}

	public java.util.List<Position> getGoods()
	{
		return goods;
	}

	public Position getCommission()
	{
		return commission;
	}

	public String getMessage()
	{
		return message;
	}

	public int getCashSum()
	{
		return cashSum;
	}

	public int getCashlessSum()
	{
		return cashlessSum;
	}

	@Override
	public String toString()
	{
		// The text is labelled KkmJob rather than Operation, which matters when searching logs for
		// it.
		return "KkmJob{" + "goods=" + goods + ", commission=" + commission + ", cashSum=" +
				cashSum + ", cashlessSum=" + cashlessSum + ", message=" + message + '}';
	}
}
