/*
 * Checks DateTime arithmetic, comparison, equality and formatting on dates that the at helper
 * parses in the JVM's default time zone.
 */
package org.torrolio.glib.temporal

import groovy.time.DatumDependentDuration
import org.junit.Test

class DateTimeTest {

    DateTime at(String text) {
        new DateTime(date: Date.parse('yyyy-MM-dd HH:mm:ss', text))
    }

    @Test
    void daysArithmetic() {
        def dt = at('2024-03-15 10:00:00')
        assert (dt + 20).toString() == '2024-04-04 10:00:00'
        assert (dt - 20).toString() == '2024-02-24 10:00:00'
        assert dt.toString() == '2024-03-15 10:00:00'
        // Differences count whole 24 hour periods and drop the rest: 23 hours gives 0 and 36 hours
        // gives 1. A plain Date also works as the right operand.
        assert at('2024-03-16 09:00:00') - dt == 0
        assert at('2024-03-16 22:00:00') - dt == 1
        assert dt - at('2024-03-16 22:00:00').date == -1
        assert dt.next().toString() == '2024-03-16 10:00:00' && dt.previous().previous().day == 14
        // Adding one month to January 31 gives February 31, which rolls over to March 2 in the
        // leap year 2024.
        assert (at('2024-01-31 08:00:00') + new DatumDependentDuration(0, 1, 0, 0, 0, 0, 0)).toString() == '2024-03-02 08:00:00'
    }

    @Test
    void comparisonsAndFormats() {
        def dt = at('2024-03-16 10:30:15')
        assert dt.after(at('2024-03-16 10:30:14')) && dt.before(dt.date.time + 1L)
        assert dt == at('2024-03-16 10:30:15')
        assert ([dt, at('2024-03-16 10:30:15')] as Set).size() == 1 && !dt.equals(null) && !dt.equals('x')
        assert dt.isSaturday() && dt.isWeekend() && !dt.isWeekday()
        // March 16 is day 76 of 2024: 31 + 29 + 16.
        assert dt.month == 3 && dt.dayOfYear == 76
        // An unknown format name falls back to the default 'yyyy-MM-dd HH:mm:ss' form.
        assert dt.toString('mdy') == '03/16/2024' && dt.toString('nosuch') == '2024-03-16 10:30:15'
        assert dt.clearTime().toString() == '2024-03-16 00:00:00'
        assert dt.getTimeInMillis() == dt.milliseconds
        try {
            dt.compareTo(5)
            assert false
        } catch (ClassCastException expected) {
        }
    }
}
