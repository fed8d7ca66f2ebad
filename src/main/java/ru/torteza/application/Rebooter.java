/*
 * Runs a background loop that every two minutes first fires queued maintenance tasks whose moment
 * has come and then re-plans the queue from settings and the point's power schedules. Tasks live
 * in one sorted set shared by processTasks and the findTasks helpers. Reboot, restart and
 * power-off tasks hand over to SafeReboot and interrupt the loop. Screen tasks switch the display
 * through DisplayManagerApi and report the new state to the listener. A mouse listener records the
 * last user action, so during a screen-off window the display is switched off again only after a
 * quiet period.
 */
package ru.torteza.application;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.state.DisplayStateListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PowerSchedule;
import ru.torteza.system.util.TimeUtil;
import ru.torteza.system.util.display.DisplayManagerApi;

public class Rebooter implements Runnable {
        
    /**
     * Two tasks of one type count as equal when both their start times and their timeouts differ
     * by less than 10 000 ms, so a task re-planned a few seconds off is not queued twice.
     */
    private final long EQ_TIME = 10 * 1000L;
    /**
     * Serves as both the loop period and the firing tolerance: a task fires when its trigger time
     * lies within 120 000 ms either side of now, which matches one pass, so no trigger moment is
     * stepped over.
     */
    private final long CHECK_TIMEOUT = 2 * 60 * 1000;
    private final String ACTION_REBOOT = "ACTION_REBOOT";
    private final String ACTION_POWEROFF = "ACTION_POWEROFF";
    private final String ACTION_SCREENOFF = "ACTION_SCREENOFF";
    private final String ACTION_SCREENON = "ACTION_SCREENON";
    private final String ACTION_RESTART_SOFTWARE = "ACTION_RESTART_SOFTWARE";

    private DisplayStateListener displayStateListener;
    /**
     * Schedule list seen on the previous pass; it is compared by reference, so a new list object
     * from the point drops pending screen and power-off tasks before re-planning.
     */
    private List<PowerSchedule> lastPowerSchedules;
    /**
     * Time of the last mouse event; the AWT event thread writes it and the loop reads it. It
     * starts at construction time.
     */
    private long lastAction = System.currentTimeMillis();
    /**
     * Ordered by compareTo, which the TreeSet also uses for contains(), so tasks within EQ_TIME of
     * each other are treated as the same task.
     */
    private SortedSet<RebooterTask> tasks = new TreeSet<RebooterTask>();
    private Logger log;

    public Rebooter(DisplayStateListener displayStateListener) {
        this.displayStateListener = displayStateListener;
        // Any mouse event in the application counts as user activity: it refreshes lastAction and
        // reports the display as on, without calling displayOn itself.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent evt) {
                if(evt instanceof MouseEvent) {
                    lastAction = System.currentTimeMillis();
                    Rebooter.this.displayStateListener.onDisplayState(true);
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
        log = Logger.getLogger("maintenance");
    }

    public void run() {
        log.info("Start rebooter");
        try {
            // The sleep comes before the first check, so nothing runs in the first two minutes; an
            // interrupt, including one set by processTasks, ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(CHECK_TIMEOUT);
                // Tasks fire before new ones are planned, so a task added in this pass waits at
                // least one full period.
                processTasks();
                findTasks();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
        log.info("Stop rebooter");
    }

    private void processTasks() {
        Iterator<RebooterTask> it = tasks.iterator();
        while (it.hasNext()) {
            RebooterTask rt = it.next();
            // left is milliseconds until startTime plus timeout and turns negative once that
            // moment passes; e.g. a start of 10:00 with a 5-minute timeout, checked at 10:04,
            // gives 60 000, inside the window, so the task fires.
            long left = rt.startTime + rt.timeout - System.currentTimeMillis();
            long d = Math.abs(left);
            // executed stays true afterwards, so later passes inside the same window do not fire
            // the task again.
            if (d <= CHECK_TIMEOUT && !rt.executed) {
                log.info("Запускаю " + rt);
                if (ACTION_POWEROFF.equals(rt.type)) {
                    SafeReboot.getInstance().poweroff();
                    // Interrupting the own thread makes run() leave its loop after this pass while
                    // SafeReboot waits for an idle moment.
                    Thread.currentThread().interrupt();
                } else if (ACTION_REBOOT.equals(rt.type)) {
                    SafeReboot.getInstance().reboot();
                    Thread.currentThread().interrupt();
                } else if (ACTION_SCREENOFF.equals(rt.type)) {
                    displayOff();
                } else if (ACTION_SCREENON.equals(rt.type)) {
                    displayOn();
                } else if (ACTION_RESTART_SOFTWARE.equals(rt.type)) {
                    SafeReboot.getInstance().restart(0);
                    Thread.currentThread().interrupt();
                }
                rt.executed = true;
            } else if (d > CHECK_TIMEOUT && left < 0) {
                if (rt.endTime == null) {
                    log.info("Время запуска " + rt + " прошло - удаляю из очереди");
                    it.remove();
                } else if (ACTION_SCREENOFF.equals(rt.type)) {
                    // When the window is over, the screen is switched back on and the task
                    // removed.
                    if (System.currentTimeMillis() > rt.endTime) {
                        log.info("Время выполнения " + rt + " прошло - удаляю из очереди");
                        displayOn();
                        it.remove();
                    } else if (Math.abs(System.currentTimeMillis() - lastAction) > rt.timeout && rt.updated < lastAction) {
                        log.info("Отключаю монитор");
                        displayOff();
                        rt.updated = System.currentTimeMillis();
                        rt.executed = true;
                    }
                }
            }
        }
    }

    private void findTasks() {
        processReboot();
        processRestart();
        processSchedule();
    }

    /**
     * Queues a reboot on days of the year divisible by schedule.reboot; the default is 4, values
     * outside 0..30 fall back to 4, and 0 disables it. With 4, day 120 qualifies and day 121 does
     * not.
     */
    private void processReboot() {
        int day = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
        int schedule = AppDefaults.getInstance().getIntegerValue("schedule.reboot", 4);
        if (schedule < 0 || schedule > 30) {
            schedule = 4;
        }

        if (schedule != 0 && day % schedule == 0) {
            // This task is rebuilt on every pass, and contains() matches it against a queued
            // reboot whose start is within EQ_TIME, so repeated passes add it only once.
            RebooterTask rt = new RebooterTask(ACTION_REBOOT, System.currentTimeMillis() + TimeUtil.until(2), 0L, null);

            // A start closer than CHECK_TIMEOUT to now is not queued.
            if (Math.abs(rt.startTime - System.currentTimeMillis()) < CHECK_TIMEOUT) {
                return;
            }

            if (!tasks.contains(rt)) {
                log.info("Текущее состояние очереди: " + tasks);
                log.info("Добавляю: " + rt);
                tasks.add(rt);
            }
        }
    }

    /**
     * Same as processReboot but for a software restart, keyed on schedule.restart; its default of
     * 0, like any out-of-range value, turns it off.
     */
    private void processRestart() {
        int day = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
        int schedule = AppDefaults.getInstance().getIntegerValue("schedule.restart", 0);
        if (schedule < 0 || schedule > 30) {
            schedule = 0;
        }

        if (schedule != 0 && day % schedule == 0) {
            RebooterTask rt = new RebooterTask(ACTION_RESTART_SOFTWARE, System.currentTimeMillis() + TimeUtil.until(2), 0L, null);

            if (Math.abs(rt.startTime - System.currentTimeMillis()) < CHECK_TIMEOUT) {
                return;
            }

            if (!tasks.contains(rt)) {
                log.info("Текущее состояние очереди: " + tasks);
                log.info("Добавляю: " + rt);
                tasks.add(rt);
            }
        }
    }

    private void processSchedule() {
        try {
            Point p = ReferenceManager.getInstance().getPoint();

            if (p != null) {

                List<PowerSchedule> sh = p.getPowerSchedules();

                // A different list object means a new schedule, so pending screen and power-off
                // tasks are dropped; executed ones stay. Nothing is dropped on the first pass.
                if (lastPowerSchedules != null && lastPowerSchedules != sh) {
                    Iterator<RebooterTask> it = tasks.iterator();
                    while (it.hasNext()) {
                        RebooterTask rt = it.next();
                        if ((ACTION_SCREENON.equals(rt.type) || ACTION_SCREENOFF.equals(rt.type) || ACTION_POWEROFF.equals(rt.type)) && !rt.executed) {
                            it.remove();
                        }
                    }
                }

                lastPowerSchedules = sh;

                if (sh != null) {
                    Calendar cal = new GregorianCalendar();
                    // Bit index of the current weekday: Monday = 0 ... Sunday = 6
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    // Sunday (1) is moved to 8 so that subtracting 2 gives 6 rather than -1.
                    if (day == 1) {
                        day = 8;
                    }
                    day -= 2;

                    // Zeroing the seconds puts the trigger at the start of the scheduled minute.
                    cal.set(Calendar.SECOND, 0);

                    for (PowerSchedule ps : sh) {
                        // getDays() is a weekday bitmask with bit 0 for Monday; e.g. 0b0011111
                        // matches Monday to Friday.
                        if ((1 << day & ps.getDays()) > 0) {
                            cal.set(Calendar.HOUR_OF_DAY, ps.getHour());
                            cal.set(Calendar.MINUTE, ps.getMinute());

                            long time = cal.getTimeInMillis() - System.currentTimeMillis();

                            // Entries already past today are skipped unless they have a display-on
                            // time, because that window may still be open.
                            if (time < 0 && ps.getHourDisplayOn() == null) {
                                continue;
                            }

                            // Type 2 maps to screen-off, 3 to screen-on, and any other value to
                            // power-off.
                            String type = ACTION_POWEROFF;
                            if (ps.getType() == 2) {
                                type = ACTION_SCREENOFF;
                            } else if (ps.getType() == 3) {
                                type = ACTION_SCREENON;
                            }

                            // The display-off timeout comes in minutes and is stored in ms (5
                            // becomes 300 000); processTasks also adds it to the fire time.
                            RebooterTask rt = new RebooterTask(type, cal.getTimeInMillis(), ps.getDisplayOffTimeout() == null ? 0 : ps.getDisplayOffTimeout() * 60 * 1000, null);
                            if (ps.getHourDisplayOn() != null) {
                                Calendar end = (Calendar) cal.clone();
                                // A display-on hour before the start hour means the window runs
                                // past midnight, so the end moves to the next day; e.g. off at
                                // 22:00 and on at 07:00 ends at 07:00 tomorrow. Without a
                                // display-on minute the end keeps the start minute.
                                if (ps.getHour() > ps.getHourDisplayOn()) {
                                    end.add(Calendar.DAY_OF_YEAR, 1);
                                }

                                end.set(Calendar.HOUR_OF_DAY, ps.getHourDisplayOn());
                                if (ps.getMinuteDisplayOn() != null) {
                                    end.set(Calendar.MINUTE, ps.getMinuteDisplayOn());
                                }

                                rt.endTime = end.getTimeInMillis();
                                // A window that is already over is not queued.
                                if(System.currentTimeMillis() > rt.endTime) {
                                    continue;
                                }

                            }

                            // Tasks of the same type within EQ_TIME count as already queued, so
                            // each pass re-plans the day without piling up copies.
                            if (!tasks.contains(rt)) {
                                log.info("Time " + time);
                                log.info("Текущее состояние очереди: " + System.currentTimeMillis() + " " + tasks);
                                log.info("Добавляю: " + rt + " для " + ps);
                                tasks.add(rt);
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while reading the schedule is logged and the loop goes on; reboot and
            // restart tasks planned earlier in the pass are kept.
            log.error(ex, ex);
        }
    }
    
    /**
     * Both display helpers switch the hardware and then report the same state to the listener,
     * keeping the two in step.
     */
    private void displayOff(){
        DisplayManagerApi.getInstance().displayOff();
        displayStateListener.onDisplayState(false);
    }
    
    private void displayOn(){
        DisplayManagerApi.getInstance().displayOn();
        displayStateListener.onDisplayState(true);
    }

    /**
     * updated, endTime and executed change in place while the task sits in the set; ordering reads
     * only type, startTime and timeout.
     */
    private class RebooterTask implements Comparable<RebooterTask> {

        private long startTime;
        private long timeout;
        /**
         * When the idle check last switched the screen off; 0 until then.
         */
        private long updated;
        /**
         * End of a screen-off window; null for one-shot tasks, which processTasks drops once their
         * window has passed.
         */
        private Long endTime;
        private String type;
        private boolean executed;

        public RebooterTask() {
        }

        public RebooterTask(String type, long startTime, long timeout, Long endTime) {
            this.type = type;
            this.startTime = startTime;
            this.timeout = timeout;
            this.endTime = endTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RebooterTask)) {
                return false;
            }

            RebooterTask t = (RebooterTask) obj;

            if ((type != null && t.type == null) || (type == null && t.type != null)) {
                return false;
            }

            if (type == null) {
                return false;
            }

            if (!type.equals(t.type)) {
                return false;
            }

            // The match is tolerant: screen-off tasks at 22:00:00 and 22:00:07 with equal timeouts
            // are equal, while 22:00:11 is not.
            return Math.abs(startTime - t.startTime) < EQ_TIME && Math.abs(timeout - t.timeout) < EQ_TIME;
        }

        /**
         * Returns 0 when equals() holds, otherwise orders by start time, then type, then timeout.
         */
        public int compareTo(RebooterTask o) {
            if (o == null) {
                return 1;
            }

            // Start time decides the order unless equals holds; type and then timeout only break
            // exact start-time ties.
            long res = startTime - o.startTime;

            if (equals(o)) {
                return 0;
            } else if (res > 0) {
                return 1;
            } else if (res < 0) {
                return -1;
            }

            int c = String.valueOf(type).compareTo(String.valueOf(o.type));
            if (c != 0) {
                return c;
            }
            return timeout > o.timeout ? 1 : (timeout < o.timeout ? -1 : 0);
        }

        @Override
        public String toString() {
            return "RebooterTask{" + "type=" + type + ", startTime=" + startTime + ", timeout=" + timeout + ", endTime=" + endTime + '}';
        }
    }
}
