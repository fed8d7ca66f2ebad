/*
 * Parses one SMS header line and keeps its hex-encoded body. The constructor removes double
 * quotes, splits the header on commas and stores the j-th field in params under the j-th name in
 * keys. The index, address type and body length become ints and the status becomes a boolean.
 * Getters read params back with a default when a field is missing, and getText decodes the body
 * from hex as UTF-16.
 */
package ru.torteza.hardware.device.modem;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.io.utils.BU;

/**
 * Класс, содержащий информацию о смс.
 */
public class Sms {

    private static final String REC_UNREAD = "REC UNREAD";
    private static final String REC_READ = "REC READ";

    private static final String INDEX = "index";
    private static final String STATUS = "status";
    private static final String ADDRESS = "address";
    private static final String ADDRESS_TEXT = "address_text";
    private static final String SERVICE_DATE = "service_center_date";
    private static final String SERVICE_TIME = "service_center_time";
    private static final String ADDRESS_TYPE = "address_type";
    private static final String BODY_LEN = "body";
    private Map params;
    private String text;
    // поля заголовка сообщения в порядке следования
    private String[] keys = {
        "index",
        "status",
        "address",
        "address_text",
        "service_center_date",
        "service_center_time",
        "address_type",
        "body"
    };

    public Sms(String info, String body) {
        String[] fields = info.replace("\"", "").split(",");

        params = new HashMap();
        // Fewer than three fields is rejected with an empty message; more than eight runs past
        // keys and throws ArrayIndexOutOfBoundsException.
        if (fields.length < 3) {
            throw new IllegalArgumentException("");
        }
        for (int j = 0; j < fields.length; ++j) {
            String f = fields[j];

            if (INDEX.equals(keys[j])) {
                // Only the text after the first seven characters is parsed, and it must be a bare
                // integer, since parseInt rejects spaces.
                params.put(keys[j], Integer.parseInt(f.substring(7)));
            } else if (STATUS.equals(keys[j])) {
                // Only an exact "REC READ" gives true; "REC UNREAD" or any other status gives
                // false.
                params.put(keys[j], REC_READ.equals(f));
            } else if (ADDRESS_TYPE.equals(keys[j]) || BODY_LEN.equals(keys[j])) {
                params.put(keys[j], Integer.parseInt(f));
            } else {
                params.put(keys[j], f);
            }
        }
        this.text = body;
    }

    // индекс сообщения
    public int getIndex() {
        Object obj = params.get(INDEX);
        return obj != null ? (int) obj : 0;
    }

    // Флаг прочитанности
    public boolean isRead() {
        Object obj = params.get(STATUS);
        return obj != null ? (boolean) obj : false;
    }

    // номер отправителя
    public String getAddress() {
        return (String) params.get(ADDRESS);
    }

    // строковый идентификатор отправителя
    public String getAddressText() {
        return (String) params.get(ADDRESS_TEXT);
    }

    // время сообщения
    public String getServiceCenterTime() {
        // With only three header fields the date and time are absent, and this returns "null
        // null".
        return (String) params.get(SERVICE_DATE)
                + " " +
                (String) params.get(SERVICE_TIME);
    }

    // тип номера отправителя
    public int getAddressType() {
        Object obj = params.get(ADDRESS_TYPE);
        return obj != null ? (int) obj : -1;
    }

    // длина тела сообщения
    public int getBodyLength() {
        Object obj = params.get(BODY_LEN);
        return obj != null ? (int) obj : -1;
    }

    public String getText() {
        try {
            // The hex body is decoded as UTF-16, big-endian unless a byte order mark says
            // otherwise; e.g. "0041" gives "A".
            return new String(BU.convertFromHex(text.trim()), "UTF-16");
        } catch (UnsupportedEncodingException ex) {
            return text;
        }
    }

    @Override
    public String toString() {
        return "Sms{" + "params=" + params + ",\n text=" + getText() + '}';
    }

}
