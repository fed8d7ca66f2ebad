package ru.torteza.statistic;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Итоговая статистика по розыгрышу призов.
 */
public class PromoStatistic implements Serializable {
	static final long serialVersionUID = 1286502212271864338L;

	private Date period;
	private int sumTotal;
	private int sumComm;
	private int sumPrize;

	private final String sdf = "dd.MM.yyyy";

	public Date getPeriod() {
		return period;
	}

	public int getSumComm() {
		return sumComm;
	}

	public int getSumPrize() {
		return sumPrize;
	}

	public int getSumTotal() {
		return sumTotal;
	}

	public void setPeriod(Date period) {
		this.period = period;
	}

	public void setSumComm(int sumComm) {
		this.sumComm = sumComm;
	}

	public void setSumPrize(int sumPrize) {
		this.sumPrize = sumPrize;
	}

	public void setSumTotal(int sumTotal) {
		this.sumTotal = sumTotal;
	}

	/**
	 * Обновить суммы
	 * @param date дата на основании которой проходит сравнение дней
	 * @param addTotal сумма заказа
	 * @param addComm сумма коммисии
	 */
	public void updateSums(Date date, int addTotal, int addComm)
	{
		if(date == null)
			throw new NullPointerException("date can not be null");

		// Same day means the same dd.MM.yyyy text in the default time zone, so the time of day is
		// ignored.
		boolean equals = period !=null
			&& getDateFormatter().format(date).equals(getDateFormatter().format(period));

		// Example: after a total of 500 earlier in the day, adding 100 the same day gives 600; the
		// next day gives 100 and sets sumPrize to 0.
		if(!equals) //Если день не тот, очистить поля
		{
			period = date;
			sumComm = addComm;
			sumTotal = addTotal;
			//Призы обнуляются тоже
			sumPrize = 0;
		}
		else //Накопить поля
		{
			period = date;
			sumComm += addComm;
			sumTotal += addTotal;
		}
	}

	/**
	 * A new formatter on every call, because SimpleDateFormat is not thread-safe.
	 */
	public SimpleDateFormat getDateFormatter() {
		return new SimpleDateFormat(sdf);
	}

	@Override
	public String toString() {
		return "PromoStatistic{" +
		"period=" + period +
		", sumTotal=" + sumTotal +
		", sumComm=" + sumComm +
		", sumPrize=" + sumPrize +
		'}';
	}
}
