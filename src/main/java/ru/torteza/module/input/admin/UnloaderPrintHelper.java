/*
 * Builds the text of a '#'-delimited export of payment operations: printHeader gives one localized
 * header row, and printOperations gives the data rows. printOperations sends each entry to
 * prepareOperation, or to prepareGroupOperation for group operations, which then adds a sub-header
 * row and one row per child operation. Fields with several values, such as payment maps, table
 * items and flags, are joined with newlines inside one quoted cell. A missing value becomes "-".
 * Every date column goes through the one static sdf formatter.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.module.PackUtility;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.TableItem;
import ru.torteza.service.comission.SumResult;

/**
 * Builds '#'-separated CSV rows for unloading payment operations.
 */
public class UnloaderPrintHelper {

	/**
	 * Column separator. Every multi-column helper below builds a fixed number of cells joined by
	 * it, so that rows keep the same column count as the header.
	 */
	private static final String DELIMITER = "#";	
	/**
	 * Two spaces sit between time and date, e.g. "14:05:09  03.02.21". DateFormat.format(Object)
	 * takes a Date or a Number of epoch milliseconds, which lets the long lastProcess be formatted
	 * too.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss  dd.MM.yy");
	
	/**
	 * Gives 34 localized column names ending in '\n'. Their order must match the cells produced by
	 * prepareOperation: the three payment-data columns, four sum-result columns and six cashless
	 * columns are each filled by one helper call.
	 */
	public static String printHeader(Locale locale) {
		return B.get("Admin.unload.payments.csv.idOperation", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.checkNumber", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.serviceType", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.service", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.commission", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.date", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.titles", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.form", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.views", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.keeper", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.change", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.sumResult.out", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.sumResult.outProv", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.sumResult.commission", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.sumResult.change", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.pinCode", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.pinCodeNominal", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.tableItems", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.point", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.dealer", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.paymentSystem", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.bank", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.copy", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.locale", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.paymentTool", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.cashlessData.cardNumber", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.cashlessData.client", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.cashlessData.terminal", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.cashlessData.systemTransaction", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.cashlessData.retrRefNumber", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.cashlessData.authIdentResponse", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.flags", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.unknownProcessResult", locale) + DELIMITER +
		B.get("Admin.unload.payments.csv.lastProcess", locale) + '\n';
	}
	
	/**
	 * Only indexes 0 to size-1 are read, so size must not exceed ops.length. A null entry fails
	 * the instanceof test and reaches prepareOperation, where o.getIdOperation() throws
	 * NullPointerException.
	 */
	public static String printOperations(Operation[] ops, int size, Locale locale) {
		String result = "";
		for(int i = 0; i < size; i++)
			if(ops[i] instanceof GroupOperation)
				result += prepareGroupOperation((GroupOperation) ops[i], locale);			
			else 
				result += prepareOperation(ops[i]);
		return result;
	}
	
	/**
	 * Gives one data row of 34 cells ending in '\n'. Names, sums and the PIN are wrapped in double
	 * quotes, while the id, check number, point id and booleans are not. A lastProcess of 0 is
	 * taken as unset and written as "-", not as the 1970 epoch.
	 */
	private static String prepareOperation(Operation o) {
		return o.getIdOperation() + DELIMITER +
			o.getCheckNumber() + DELIMITER +
			"\"" + ((o.getServiceType() != null) ? o.getServiceType().getName() : "-") + "\"" + DELIMITER +
			"\"" + ((o.getService() != null) ? o.getService().getName() : "-") + "\"" + DELIMITER +
			"\"" + ((o.getCommission() != null) ? o.getCommission().getName() : "-") + "\"" + DELIMITER +
			((o.getDate() != null) ? sdf.format(o.getDate()) : "-") + DELIMITER +
			printPaymentData(o.getTitles(), o.getForm(), o.getViews()) + DELIMITER +
			printKeeperSum(o.getKeeper()) + DELIMITER +
			printKeeperSum(o.getChange()) + DELIMITER +
			printSumResult(o.getSumResult()) + DELIMITER +
			"\"" + (o.getPinCode() != null ? o.getPinCode() : "-") + "\"" + DELIMITER +
			"\"" + (o.getPinCodeNominal() != null ? o.getPinCodeNominal().toString() : "-") + "\"" + DELIMITER +
			printTable(o.getTableItems()) + DELIMITER +
			(o.getPoint() != null? o.getPoint().getId() : "-") + DELIMITER +
			(o.getDealer() != null? o.getDealer().getName() : "-") + DELIMITER +
			(o.getPaymentSystem() != null ? o.getPaymentSystem().getName() : "-") + DELIMITER +
			(o.getBank() != null ? o.getBank().getName() : "-") + DELIMITER +
			String.valueOf(o.isCopy()) + DELIMITER +
			((o.getLocale() != null)? o.getLocale().toString() : "-") + DELIMITER +
			PackUtility.getPaymentTool(o.getPaymentTool()) + DELIMITER +
			printCashlessData(o.getCashlessData()) + DELIMITER +
			printFlags(o.getFlags()) + DELIMITER +
			String.valueOf(o.isUnknownProcessResult()) + DELIMITER +
			((o.getLastProcess() != 0)? sdf.format(o.getLastProcess()) : "-") + '\n';	
	}

	/**
	 * Returns several lines. The first is the ordinary 34-cell row, with payment data printed by
	 * printGroupPaymentData, which leaves out the "name" key. Next comes the group sub-header,
	 * then one line per child. Both start with an empty first cell, so a child's service, sum and
	 * commission line up under the idOperation, checkNumber and serviceType columns. For two
	 * children the block is 1 + 1 + 2 = 4 lines.
	 */
	private static String prepareGroupOperation(GroupOperation go, Locale locale) {
		//printing the general (content is identical with Operation)
		String result = go.getIdOperation() + DELIMITER +
			go.getCheckNumber() + DELIMITER +
			"\"" + ((go.getServiceType() != null) ? go.getServiceType().getName() : "-") + "\"" + DELIMITER +
			"\"" + ((go.getService() != null) ? go.getService().getName() : "-") + "\"" + DELIMITER +
			"\"" + ((go.getCommission() != null) ? go.getCommission().getName() : "-") + "\"" + DELIMITER +
			((go.getDate() != null) ? sdf.format(go.getDate()) : "-") + DELIMITER +
			printGroupPaymentData(go.getTitles(), go.getForm(), go.getViews()) + DELIMITER +
			printKeeperSum(go.getKeeper()) + DELIMITER +
			printKeeperSum(go.getChange()) + DELIMITER +
			printSumResult(go.getSumResult()) + DELIMITER +
			"\"" + (go.getPinCode() != null ? go.getPinCode() : "-") + "\"" + DELIMITER +
			"\"" + (go.getPinCodeNominal() != null ? go.getPinCodeNominal().toString() : "-") + "\"" + DELIMITER +
			printTable(go.getTableItems()) + DELIMITER +
			(go.getPoint() != null? go.getPoint().getId() : "-") + DELIMITER +
			(go.getDealer() != null? go.getDealer().getName() : "-") + DELIMITER +
			(go.getPaymentSystem() != null ? go.getPaymentSystem().getName() : "-") + DELIMITER +
			(go.getBank() != null ? go.getBank().getName() : "-") + DELIMITER +
			String.valueOf(go.isCopy()) + DELIMITER +
			((go.getLocale() != null)? go.getLocale().toString() : "-") + DELIMITER +
			PackUtility.getPaymentTool(go.getPaymentTool()) + DELIMITER +
			printCashlessData(go.getCashlessData()) + DELIMITER +
			printFlags(go.getFlags()) + DELIMITER +
			String.valueOf(go.isUnknownProcessResult()) + DELIMITER +
			((go.getLastProcess() != 0)? sdf.format(go.getLastProcess()) : "-") + '\n';	
		
		//adding GroupOperation specials
		result += printGroupHeader(locale);
		// getChildOperations() must return non-null, or the loop throws. A child's service cell is
		// the "name" entry of its form map, or "-" if the form or that entry is missing.
		for(ChildOperation co : go.getChildOperations())
			result += DELIMITER + '\"' + 
					((co.getForm() != null && co.getForm().get("name")!= null)? co.getForm().get("name") : "-") + '\"' + DELIMITER +
					'\"' + ((co.getSumOutcome() != null) ? co.getSumOutcome().toString() : "-") + '\"' + DELIMITER +
					'\"' + ((co.getCommission() != null) ? co.getCommission().toString() : "-") + '\"' + '\n';
		return result;	
	}
	
	/**
	 * The leading DELIMITER leaves the first column empty, matching the child rows built in
	 * prepareGroupOperation.
	 */
	private static String printGroupHeader(Locale locale) {
		return DELIMITER + B.get("Admin.unload.payments.csv.group.service", locale) + DELIMITER +
				B.get("Admin.unload.payments.csv.group.sumOutcome", locale) + DELIMITER +
				B.get("Admin.unload.payments.csv.group.sumCommission", locale) + '\n';
	}
	
	/**
	 * Works like printPaymentData, except that the "name" key is skipped in all three cells. If
	 * any map is null, three "-" cells are returned, which keeps the column count.
	 */
	private static String printGroupPaymentData(Map<String, String> titles,
			Map<String, String> form, Map<String, String> views) {
		if (titles == null || form == null || views == null)
			return "-" + DELIMITER + "-" + DELIMITER + "-";
		String t = "\"";
		String f = "\"";
		String v = "\"";
		// Only the keys of titles are walked. form and views are looked up by the same key, so
		// line n of each cell refers to the same field. Keys found only in form or views are not
		// output. The line order follows the iteration order of the titles map.
		for (String key : titles.keySet()) {
			if(!"name".equals(key)){
				t += "\n" + ((titles.get(key) != null) ? titles.get(key) : "-");
				f += "\n" + ((form.get(key) != null) ? form.get(key) : "-");
				v += "\n" + ((views.get(key) != null) ? views.get(key) : "-");
			}
		}
		// The regex "\\\n" matches a newline. Each value was prefixed with "\n", so this removes
		// the one before the first value. With titles {a=Phone, b=Sum}, t goes from
		// "\"\nPhone\nSum" to "\"Phone\nSum\"". With no keys left, the cell is an empty quoted
		// "\"\"".
		t = t.replaceFirst("\\\n", "") + "\"";
		f = f.replaceFirst("\\\n", "") + "\"";
		v = v.replaceFirst("\\\n", "") + "\"";
		return t + DELIMITER + f + DELIMITER + v;
	}

	/**
	 * Returns three cells: titles, form values and views. Each holds one line per key of titles,
	 * with "-" where a map has no value for that key.
	 */
	private static String printPaymentData(Map<String, String> titles, Map<String, String> form, 
			Map<String, String> views) {
		if(titles == null || form == null || views == null) 
			return "-" + DELIMITER + "-" + DELIMITER + "-"; 
		String t = "\"";
		String f = "\"";
		String v = "\"";
		for(String key : titles.keySet()) {
			t += "\n" + ((titles.get(key) != null) ? titles.get(key) : "-");
			f += "\n" + ((form.get(key) != null) ? form.get(key) : "-");
			v += "\n" + ((views.get(key) != null) ? views.get(key) : "-");
		}
		// Removes the newline added before the first entry and closes the quote. See the example
		// in printGroupPaymentData.
		t = t.replaceFirst("\\\n", "") + "\"";
		f = f.replaceFirst("\\\n", "") + "\"";
		v = v.replaceFirst("\\\n", "") + "\"";
		return t + DELIMITER + f + DELIMITER + v; 
	}
	
	/**
	 * Gives one cell: the quoted keeper sum, or "-" when the keeper or its sum is null.
	 */
	private static String printKeeperSum(Keeper k) {
		if(k != null && k.getSum() != null)
			return "\"" + k.getSum().toString() + "\"";
		return "-";
	}
	
	/**
	 * Always returns exactly four cells (out, outProv, commission, change), four "-" when sr is
	 * null, so later columns stay aligned with the header.
	 */
	private static String printSumResult(SumResult sr) {
		if(sr == null) return "-" + DELIMITER + "-" + DELIMITER + "-" + DELIMITER + "-";
		String res = "";
		if(sr.getOut() != null) res += "\"" + sr.getOut().toString() + "\"" + DELIMITER;
		else res += "-" + DELIMITER;
		if(sr.getOutProv()!= null) res += "\"" + sr.getOutProv().toString() + "\"" + DELIMITER;
		else res += "-" + DELIMITER;
		if(sr.getCommission() != null) res += "\"" + sr.getCommission().toString() + "\"" + DELIMITER;
		else res += "-" + DELIMITER;
		if(sr.getChange() != null) res += "\"" + sr.getChange().toString() + "\"";
		else res += "-";
		return res;
	}
	
	/**
	 * Puts each item on its own line as "title: value" inside one quoted cell. A null array gives
	 * "-", and an empty array gives "\"\"". For items (Login, 42) and (Amount, 10), the result is
	 * "\"Login: 42\nAmount: 10\"".
	 */
	private static String printTable(TableItem[] tis) {
		if(tis == null) return "-";
		String res = "\"";
		for(TableItem ti : tis)
			res += "\n" + ti.getTitle() + ": " + ti.getValue();
		res = res.replaceFirst("\\\n", "")	+ "\"";
		return res;
	}
	
	/**
	 * Always returns exactly six cells, in the same order as the six cashlessData header columns.
	 * Each present value is quoted and each missing one is "-".
	 */
	private static String printCashlessData(CashlessData cd) {
		if(cd == null) return "-" + DELIMITER + "-" + DELIMITER + "-" + DELIMITER + 
					"-" + DELIMITER + "-" + DELIMITER + "-";
		String res = "";
		if(cd.getCardNumber() != null) res += "\"" + cd.getCardNumber() + "\"" + DELIMITER;
		else res += "-" + DELIMITER;
		if(cd.getClient() != null) res += "\"" + cd.getClient() + "\"" + DELIMITER;
		else res += "-" + DELIMITER;
		if(cd.getTerminal() != null) res += "\"" + cd.getTerminal() + "\"" + DELIMITER;
		else res += "-" + DELIMITER;
		if(cd.getSystemTransaction() != null) res += "\"" + cd.getSystemTransaction() + "\"" + DELIMITER;
		else res += "-" + DELIMITER;
		if(cd.getRetrRefNumber() != null) res += "\"" + cd.getRetrRefNumber() + "\"" + DELIMITER;
		else res += "-" + DELIMITER;
		if(cd.getAuthIdentResponse() != null) res += "\"" + cd.getAuthIdentResponse() + "\"";
		else res += "-";
		return res;
	}
	
	/**
	 * Tests each flag bit by masking and lists the names of set flags, one per line, in this fixed
	 * order. With DOC_COPY and SMS_AGREE set, the result is "\"DOC_COPY\nSMS_AGREE\"".
	 */
	private static String printFlags(int flags) {
		String res = "";
		if((flags & Operation.FLAG_DOC_NOT_PRINTED) > 0) res += "\nDOC_NOT_PRINTED";
		if((flags & Operation.FLAG_DOC_COPY) > 0) res += "\nDOC_COPY";
		if((flags & Operation.FLAG_ONLINE_PAYMENT) > 0) res += "\nONLINE_PAYMENT";
		if((flags & Operation.FLAG_FISCAL_PAYMENT) > 0) res += "\nFISCAL_PAYMENT";
		if((flags & Operation.FLAG_FRAUD_BLOCKING) > 0) res += "\nFRAUD_BLOCKING";
		if((flags & Operation.FLAG_SMS_AGREE) > 0) res += "\nSMS_AGREE";
		if((flags & Operation.FLAG_SAFE_SERVICE) > 0) res += "\nSAFE_SERVICE";
		if((flags & Operation.SEND_SMS_CHECK) > 0) res += "\nSEND_SMS_CHECK";
		// Removes the newline in front of the first flag name. If nothing matched, res is empty
		// and the unquoted text "No flags set" is returned instead.
		res = res.replaceFirst("\\\n", "");
		if(res.equals("")) return "No flags set";
		else return "\"" + res + "\"";
	}
	
}
