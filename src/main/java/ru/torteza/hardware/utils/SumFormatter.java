/*
 * Formats money amounts as strings with exactly two decimals and no digit grouping. The int and
 * long overloads treat the value as hundredths and divide by 100, while the double overloads
 * format the value as given. Each call builds a fresh DecimalFormat and sets '.' or ',' as the
 * decimal separator. formatRound drops the decimals for whole amounts, and the getMoney overloads
 * hand the value to MoneyToStr.
 */
package ru.torteza.hardware.utils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.torteza.cash.Sum;
import ru.torteza.system.util.MoneyToStr;

public class SumFormatter implements Serializable {

	public static String format(int sum) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		// DecimalFormat() takes its symbols from the default locale; only the decimal separator is
		// replaced here, so other symbols such as the minus sign still follow that locale.
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);

		df.setGroupingUsed(false);
		// E.g. 12345 gives "123.45" and -5 gives "-0.05".
		return df.format(sum / 100.);
	}

	public static String format(long sum) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);

		df.setGroupingUsed(false);
		// Same steps as the int overload; the long is converted to double before the division.
		return df.format(sum / 100.);
	}

	public static String format(double sum) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);

		df.setGroupingUsed(false);
		// Values with more than two decimals are rounded by DecimalFormat's default HALF_EVEN
		// mode.
		return df.format(sum);
	}

	public static String formatComma(int sum) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		df.setDecimalFormatSymbols(dfs);

		df.setGroupingUsed(false);
		// Same as format(int) except for the separator, so 12345 gives "123,45".
		return df.format(sum / 100.);
	}

	public static String formatComma(double sum) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		df.setDecimalFormatSymbols(dfs);

		df.setGroupingUsed(false);
		return df.format(sum);
	}

	public static String formatRound(int sum) {
		// Whole amounts skip the decimals: 500 gives "5", while 550 gives "5.50".
		if (sum % 100 != 0) {
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);

			DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df.setDecimalFormatSymbols(dfs);

			df.setGroupingUsed(false);
			return df.format(sum / 100.);
		}
		// The integer division is exact here because the remainder is zero.
		return "" + sum / 100;
	}

	public static String getMoney(double money) {
		return new MoneyToStr().getMoney(money);
	}

	/**
	 * The double overload calls MoneyToStr.getMoney, while this one and the Sum overload call
	 * MoneyToStr.format.
	 */
	public static String getMoney(int money) {
		return new MoneyToStr().format(money);
	}

	public static String getMoney(Sum sum) {
		// A null sum throws NullPointerException when getSum is called.
		return new MoneyToStr().format(sum.getSum());
	}

}
