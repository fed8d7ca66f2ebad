/*
 * Reboots the terminal when no payment has been made for longer than the point's no-payment
 * timeout. The check runs only from 08:00 to 21:59 local time. Each run does one check, writes the
 * no-payments exit flag and reboots if needed, and otherwise returns.
 */
package ru.torteza.application;

import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.DaemonUtil;

public class NoPaymentsRebooter implements Runnable {

    private ClientInterface cl;
    private Logger log;

    public NoPaymentsRebooter(ClientInterface cl) {
        this.cl = cl;
        log = Logger.getLogger("maintenance");
    }

    public void run() {
        try {
            Calendar cal = new GregorianCalendar();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour < 8 || hour >= 22) {
                return;
            }
            int timeOut = ReferenceManager.getInstance().getPointOptions().getNotPaymentRebootTimeout();
            // A timeout of zero or less turns the check off.
            if (timeOut <= 0) {
                return;
            }
            Operation lp = Session.getInstance().getLastPayment();
            Date pd = (lp == null ? null : lp.getDate());
            long paymentTimeout = 0;
            if (pd == null){
                paymentTimeout = ManagementFactory.getRuntimeMXBean().getUptime()/1000;
            }else{
                // Idle time is the smaller of JVM uptime and the time since the last payment, in
                // seconds, so a restart counts as fresh. Example: with a 60-minute timeout, the
                // terminal reboots once idle time exceeds 3600 s.
                paymentTimeout = Math.min(ManagementFactory.getRuntimeMXBean().getUptime(), (System.currentTimeMillis() - pd.getTime()))/1000;
            }

            if (paymentTimeout> timeOut*60) {
                log.info("Перезагрузка терминала из-за отсутствия платежей больше " + timeOut + " минут."+
                        "("+paymentTimeout+" сек)");
                DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_NO_PAYMENTS_TIMEOUT);
                SafeReboot.getInstance().reboot();
            }
        } catch (Throwable ex) {
            log.error(ex, ex);
        }
    }


}
