/*
 * Builds cheque numbers from a four-digit point prefix, the current minute and a random suffix,
 * redrawing any suffix already issued under the same prefix.
 */
package ru.torteza.app.context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;

public class ChequeGenerator {
	private static ChequeGenerator instance;
	/**
	 * Numbers issued under the current 14-character prefix; emptied when the prefix changes.
	 */
	private static List<String> oldChequeNumbers;
	private static final Random random = new Random(); 
	private final Logger log = Logger.getLogger(ChequeGenerator.class);
	
	private ChequeGenerator() {
		oldChequeNumbers = new ArrayList<String>();
	}
	
	public String getChequeNumber() {
		String date = FastDateFormat.getInstance("yyMMddHHmm").format(Calendar.getInstance());
		int id;
		
		try {
			Point point = ReferenceManager.getInstance().getPoint();
			// Point id 123456 gives 3456, padded to four digits below; 9999 is used when the point
			// cannot be read.
			id = point.getId() % 10000;
		} catch (ReferenceException ex) {
			log.error("Не могу получить PointId, устанавливаем префикс чека 9999", ex);
			id = 9999;			
		}
		String chequePrefix = String.format("%04d", id) + date;
		// Compares the first 14 characters of the last issued number with the prefix, so a new
		// minute or point clears the history.
		if (!oldChequeNumbers.isEmpty() && 
				!oldChequeNumbers.get(oldChequeNumbers.size() - 1).regionMatches(0, chequePrefix, 0, 14)) {
			oldChequeNumbers.clear();
		}
		String chequeNumber;
		do {
			chequeNumber = chequePrefix + random.nextInt(10000);
		} while (oldChequeNumbers.contains(chequeNumber));
		oldChequeNumbers.add(chequeNumber);

		return chequeNumber;
	}
	
	
	public static ChequeGenerator getInstance() {
		if (instance == null)
			instance = new ChequeGenerator();
		return instance;
	}
}
