/*
 * Holds the request for a report over a date range: begin and end dates, a detailed flag, a
 * password and an optional listener for the result. Values are set once in the constructor and
 * only read afterwards.
 */
package ru.torteza.hardware.device.print.kkm;

import java.util.Date;

import ru.torteza.hardware.device.print.queue.ReportResultListener;

public class ReportByDate {
    private Date begin;
    private Date end;
    private boolean detailed;
    private String password;
    private ReportResultListener listener;

    public ReportByDate(Date begin, Date end, boolean detailed, String password) {
        // The short form leaves the listener null.
        this(begin, end, detailed, password, null);
    }

    public ReportByDate(Date begin, Date end, boolean detailed, String password, ReportResultListener listener) {
        this.begin = begin;
        this.end = end;
        this.detailed = detailed;
        this.password = password;
        this.listener = listener;
    }

    public Date getBegin() {
        return begin;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public Date getEnd() {
        return end;
    }

    public ReportResultListener getListener() {
        return listener;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Leaves the password and listener out of the text.
        return "ReportByDate[begin=" + begin + ",end=" + end + ",detailed=" + detailed + ']';
    }
}
