package us.evtalix.metro.model.entities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.R;

/**
 * Calendars say on which days of the week a service runs, between a start and an end date.
 */
public class Calendar implements Entity<Integer> {
    private int id = 0;
    private int serviceId = 0;
    /**
     * Indexed by WeekDay ordinal, Monday first; 1 when the service runs that day.
     */
    private final int[] days;
    private String startDate = "";
    private String endDate = "";

    public Calendar(int id, int serviceId, int monday, int tuesday, int wednesday, int thursday,
                    int friday, int saturday, int sunday, String startDate, String endDate) {
        setId(id);
        this.serviceId = serviceId;
        this.days = new int[]{monday, tuesday, wednesday, thursday, friday, saturday, sunday};
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public boolean onDay(WeekDay day) {
        return days[day.ordinal()] == 1;
    }

    /**
     * The days this calendar runs on, Monday first.
     */
    public List<WeekDay> getWeekDays() {
        List<WeekDay> weekDays = new ArrayList<>();
        for (WeekDay day : WeekDay.values()) {
            if (onDay(day)) {
                weekDays.add(day);
            }
        }
        return weekDays;
    }

    /**
     * "Every day", "Weekdays" or "Weekends" for those sets, otherwise the days' short names.
     */
    public String getDaysString(Context context) {
        List<WeekDay> weekDays = getWeekDays();
        if (weekDays.size() == 7) {
            return context.getString(R.string.every_day);
        }
        if (weekDays.size() == 5 && !onDay(WeekDay.SATURDAY) && !onDay(WeekDay.SUNDAY)) {
            return context.getString(R.string.weekdays);
        }
        if (weekDays.size() == 2 && onDay(WeekDay.SATURDAY) && onDay(WeekDay.SUNDAY)) {
            return context.getString(R.string.weekends);
        }
        String[] names = context.getResources().getStringArray(R.array.week_days);
        StringBuilder join = new StringBuilder();
        for (WeekDay day : weekDays) {
            join.append(join.length() > 0 ? ", " : "").append(names[day.ordinal()]);
        }
        return join.toString();
    }

    /**
     * Declared Monday first, as the calendars table orders its day columns; the lower-case name is
     * the column.
     */
    public enum WeekDay {
        MONDAY(java.util.Calendar.MONDAY),
        TUESDAY(java.util.Calendar.TUESDAY),
        WEDNESDAY(java.util.Calendar.WEDNESDAY),
        THURSDAY(java.util.Calendar.THURSDAY),
        FRIDAY(java.util.Calendar.FRIDAY),
        SATURDAY(java.util.Calendar.SATURDAY),
        SUNDAY(java.util.Calendar.SUNDAY);

        private final int value;

        WeekDay(int value) {
            this.value = value;
        }

        /**
         * Takes a java.util.Calendar DAY_OF_WEEK value; returns null for any other number.
         */
        public static WeekDay getWeekDayWithValue(int value) {
            for (WeekDay day : WeekDay.values()) {
                if (day.value == value) {
                    return day;
                }
            }
            return null;
        }
    }
}
