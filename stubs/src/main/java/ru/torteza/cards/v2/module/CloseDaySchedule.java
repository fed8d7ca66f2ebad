/*
 * STAND-IN for the bank-card module (a host library that is not in the code): when the module closes the business day (a time per week day).
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import java.util.EnumMap;
import java.util.Map;

public class CloseDaySchedule {

    /**
     * Дни недели; toString дает обозначение дня для cron.
     */
    public enum Day {
        MON, TUE, WED, THU, FRI, SAT, SUN;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    public static class Time {

        private final int hour;
        private final int minute;

        public Time(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }
    }

    private final Map<Day, Time> times = new EnumMap<Day, Time>(Day.class);

    public void setTime(Day day, Time time) {
        times.put(day, time);
    }

    public Time getTime(Day day) {
        return times.get(day);
    }
}
