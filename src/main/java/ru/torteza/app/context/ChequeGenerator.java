/*
 * Builds 16-digit cheque numbers: a four-digit point prefix, an eight-character time stamp and
 * four random digits. Numbers already issued with the same 12-character prefix are kept so that a
 * random suffix is not handed out twice. When the prefix changes, that history is dropped.
 */
package ru.torteza.app.context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;

public class ChequeGenerator {
    private static volatile ChequeGenerator instance;
    /**
     * Holds only numbers issued under the current 12-character prefix.
     */
    private static List<String> oldChequeNumbers = new ArrayList<String>();
    private static final Random rand = new Random();
    private final Logger log = Logger.getLogger(ChequeGenerator.class);

    private ChequeGenerator() {
    }    
    
    /**
     * Возвращает номер чека.
     * 
     * @return номер чека
     */
    public String getChequeNumber() {
        Calendar cal = Calendar.getInstance();
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        // DAY_OF_YEAR starts at 1, so the value for 1 January at 00:00 is 24, not 0.
        int hourOfYear = cal.get(Calendar.DAY_OF_YEAR) * 24 + hourOfDay;
        FastDateFormat sdf = FastDateFormat.getInstance("yy" + String.format("%04d", hourOfYear) + "mm");
        String date = sdf.format(cal);
        int id;
        try {
            Point point = ReferenceManager.getInstance().getPoint();
            id = point.getId() % 10000;
        } catch (Throwable ex) {
            log.error("Не могу получить PointId, устанавливаем префикс чека 9999", ex);
            id = 9999;
        }
        // Example: point id 12345 gives "2345", and adding "yy", the four-digit hour-of-year and
        // "mm" minutes makes a 12-character prefix.
        String chequePrefix = String.format("%04d", id) + date;
        // A different prefix means a new minute or point, so older numbers can no longer collide.
        if (!oldChequeNumbers.isEmpty()
                && !oldChequeNumbers.get(oldChequeNumbers.size() - 1).regionMatches(0, chequePrefix, 0, 12)) {
            oldChequeNumbers.clear();
        }
        String chequeNumber;
        // New random suffixes are drawn until the number is not in the history.
        do {
            chequeNumber = chequePrefix + String.format("%04d", rand.nextInt(10000));
        } while (oldChequeNumbers.contains(chequeNumber));
        
        oldChequeNumbers.add(chequeNumber);
        return chequeNumber;
    }

    public static ChequeGenerator getInstance() {
        if (instance == null) {
            instance = new ChequeGenerator();
        }
        return instance;
    }
}
