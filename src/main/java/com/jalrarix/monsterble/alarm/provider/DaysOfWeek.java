/*
 * Stores a set of weekdays as bits 0 to 6 of one int, with Monday at bit 0 and Sunday at bit 6,
 * and converts between Calendar DAY_OF_WEEK values and those bit indexes through toDayIndex.
 * Callers set days with setDays or setBitSet, then ask how many days remain until the next set
 * day, or how many have passed since the previous one, relative to a Calendar. Both queries return
 * -1 when no bit is set.
 */
package com.jalrarix.monsterble.alarm.provider;

import java.util.Calendar;

/**
 * Days of week code as a single int.
 * 0x00: no day
 * 0x01: Monday
 * 0x02: Tuesday
 * 0x04: Wednesday
 * 0x08: Thursday
 * 0x10: Friday
 * 0x20: Saturday
 * 0x40: Sunday
 */
public final class DaysOfWeek {

    private int bitSet;

    public DaysOfWeek(int bitSet) {
        this.bitSet = bitSet;
    }

    private void setBit(int day, boolean set) {
        if (set) {
            bitSet |= (1 << day);
        } else {
            bitSet &= ~(1 << day);
        }
    }

    /**
     * Maps Calendar numbering, where SUNDAY is 1 and SATURDAY is 7, to the bit layout above. For
     * example, MONDAY (2) gives (2+5)%7 = 0, SATURDAY (7) gives 12%7 = 5, and SUNDAY (1) gives 6.
     */
    static int toDayIndex(int day) {
        return (day + 5) % 7;
    }

    private boolean isBitSet(int index) {
        return (bitSet & (1 << index)) > 0;
    }

    /**
     * Scans forward from today, and counts today itself, so a set bit for today returns 0. For
     * example, on a Friday (index 4) with only Monday set, indexes 4, 5 and 6 miss and index 0
     * matches at step 3, so the result is 3.
     */
    public int getDaysUntilNext(Calendar currentCalendar) {
        int nextDays = -1;
        int currDay = -1;
        int nextDay = -1;

        if (hasDaysSet()) {
            currDay = toDayIndex(currentCalendar.get(Calendar.DAY_OF_WEEK));

            // no matching day within the week
            nextDays = 7;
            nextDay = currDay;
            for (int i = 0; i < 7; i++) {
                if (isBitSet(nextDay)) {
                    nextDays = i;
                    break;
                }
                nextDay = (nextDay + 1) % 7;
            }
        }
        return nextDays;
    }

    public void clear() {
        bitSet = 0;
    }

    public void setDays(boolean set, int... days) {
        for (int day : days) {
            setBit(toDayIndex(day), set);
        }
    }

    public boolean isDaySet(int day) {
        return isBitSet(toDayIndex(day));
    }

    public int getBitSet() {
        return bitSet;
    }

    /**
     * Starts one day back, so today is never counted. With only today's day set, the result is 7.
     * On a Wednesday (index 2) with only Monday set, i=-1 checks index 1 and i=-2 hits index 0, so
     * the result is 2.
     */
    public int getDaysSincePrevious(Calendar currentCalendar) {
        if (!hasDaysSet()) {
            return -1;
        }

        int currDay = toDayIndex(currentCalendar.get(Calendar.DAY_OF_WEEK));
        int i;
        for (i = -1; i >= -7; i--) {
            int prevDay = currDay + i;
            if (prevDay < 0) prevDay += 7;

            if (isBitSet(prevDay)) {
                break;
            }
        }
        return i * -1;
    }

    public void setBitSet(int bitSet) {
        this.bitSet = bitSet;
    }

    public boolean hasDaysSet() {
        return bitSet != 0;
    }

    @Override
    public String toString() {
        return "DaysOfWeek{" +
                "mBitSet=" + bitSet +
                '}';
    }
}
