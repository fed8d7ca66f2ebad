/*
 * Parses a semicolon-separated list of type:value items into Contact objects through one static
 * helper.
 */
package ru.torteza.reference;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.reference.point.Contact;

public class U {

    private U() {
    }

    public static List<Contact> parseContacts(String source) {
        List<Contact> res = new ArrayList<Contact>();
        if (source == null || source.isEmpty()) return res;

        String[] items = source.split(";");
        for (String i : items) {
            // Two parts give type and value; otherwise a nonblank first part becomes the value
            // with an empty type, so "email:a@b; 555" yields (email, a@b) and ("", 555), while
            // blank items are dropped.
            String cs[] = i.trim().split(":");
            Contact c = new Contact();
            if (cs.length == 2) {
                c.setType(cs[0]);
                c.setValue(cs[1]);
                res.add(c);
            } else if (cs.length != 0 && !cs[0].trim().isEmpty()) {
                c.setType("");
                c.setValue(cs[0]);
                res.add(c);
            }
        }
        return res;
    }
}
