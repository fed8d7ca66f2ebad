/*
 * Renders a commission into text by running a Velocity template file with the commission and
 * helper objects placed in the context. generate opens the template, fills the context, lets
 * addUnits add per-nominal fixed values for coins and notes, evaluates the template and returns
 * the trimmed output. Missing files and Velocity or encoding failures all surface as
 * CommissionRenderException, and the file stream is closed whatever the outcome.
 */
package ru.torteza.app.html.connector.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.system.util.PathUtils;

/**
 * <p>
 * Формирует текстовое описание комиссии по шаблону Velocity.
 * <p>
 * В шаблон передаются: c - комиссия, ST - экземпляр String, SU - экземпляр
 * StringUtils, DF - DecimalFormat с разделителем '.', coins и notes -
 * фиксированные значения комиссии по номиналам монет и купюр (если есть).
 */
public class CommissionRender {

	/**
	 * Both template paths are resolved once, when the class loads, against the application home
	 * directory.
	 */
	public final static String COMMON = PathUtils.getAppHome() + "/resources/comm/common.vm";
	public final static String SIMPLE = PathUtils.getAppHome() + "/resources/comm/simple.vm";

	/**
	 * Throws NullPointerException for a null commission before touching the file, so a missing
	 * template is only reported for a real commission.
	 */
	static public String generate(String templateFile, Commission commission) throws CommissionRenderException {

		if (commission == null) {
			throw new NullPointerException("Commission");
		}

		InputStream is = null;
		try {
			is = new FileInputStream(templateFile);
		} catch (FileNotFoundException ex) {
			throw new CommissionRenderException(ex);
		}

		VelocityContext context = new VelocityContext();
		context.put("c", commission);
		// Velocity calls methods on context objects, so these instances let the template reach
		// String and StringUtils methods through ST and SU.
		context.put("ST", new String());
		context.put("SU", new StringUtils());
		context.put("DF", createFormat());

		addUnits(context, commission);

		StringWriter sw = new StringWriter();
		try {
			// Reads the template as UTF-8 regardless of the platform default encoding.
			Velocity.evaluate(context, sw, "", new InputStreamReader(is, "UTF-8"));


			// Trimming drops the leading and trailing whitespace that directives and line breaks
			// in the template leave behind.
			return sw.toString().trim();
		} catch (MethodInvocationException ex) {
			throw new CommissionRenderException(ex);
		} catch (ParseErrorException ex) {
			throw new CommissionRenderException(ex);
		} catch (ResourceNotFoundException ex) {
			throw new CommissionRenderException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new CommissionRenderException(ex);
		} finally {
			// Runs on success and on every wrapped failure, so the stream opened above is not left
			// open.
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Formats with at most two fraction digits, no trailing zeros and no grouping, always with '.'
	 * as the separator: 1500.5 gives "1500.5", 1500 gives "1500", 1234567.891 gives "1234567.89".
	 */
	private static DecimalFormat createFormat() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(0);
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		df.setGroupingUsed(false);
		return df;
	}

	/**
	 * Adds coins and notes only when the commission has units; a template must therefore handle
	 * both variables being absent.
	 */
	private static void addUnits(VelocityContext context, Commission c) {
		if (c.getUnits() != null && c.getUnits().size() > 0) {
			// Coin units are added first and cash units second, so a cash unit with the same id
			// replaces the coin unit.
			Map<Integer, CashUnit> unitsList = new HashMap<Integer, CashUnit>();
			for (CashUnit cu : CashFactory.getDefaultInstance().getCoinUnits()) {
				unitsList.put(cu.getId(), cu);
			}
			for (CashUnit cu : CashFactory.getDefaultInstance().getCashUnits()) {
				unitsList.put(cu.getId(), cu);
			}

			// TreeMap keys are nominals, so the template iterates values in ascending nominal
			// order; Sum must be comparable for put to work.
			TreeMap<Sum, Sum> coins = new TreeMap<Sum, Sum>();
			TreeMap<Sum, Sum> notes = new TreeMap<Sum, Sum>();

			for (CommissionUnit unit : c.getUnits()) {
				// Units with a zero fixed value contribute nothing and are skipped, as are units
				// whose id is unknown or whose type is neither coin nor note.
				if (unit.getFixedValue().getSum() == 0) {
					continue;
				}
				CashUnit cu = unitsList.get(unit.getCashUnit());
				// тип 4 - монета, тип 3 - купюра
				if (cu != null && cu.getType() == 4) {
					coins.put(cu.getNominal(), unit.getFixedValue());
				} else if (cu != null && cu.getType() == 3) {
					notes.put(cu.getNominal(), unit.getFixedValue());
				}
			}

			// Empty maps are not put, so the template can test for presence instead of size.
			if (coins.size() > 0)
				context.put("coins", coins);
			if (notes.size() > 0)
				context.put("notes", notes);
		}
	}

}
