/*
 * Checks which formats DateTimeParser accepts, its null result for text it cannot read, and
 * HourMinuteSecond's carrying arithmetic and immutable form. The date helper takes a month
 * starting at 1 and converts it for GregorianCalendar.
 */
package org.torrolio.glib.temporal

import org.junit.Test
import org.torrolio.glib.Printed

class TimeParsingTest {
    def parser = new DateTimeParser()

    Date date(int y, int m, int d, int h = 0, int min = 0, int s = 0) {
        new GregorianCalendar(y, m - 1, d, h, min, s).time
    }

    @Test
    void mainPrintsTheParsedDate() {
        assert Printed.lines { DateTimeParser.main('18-Sep-1991') } == [date(1991, 9, 18).toString()]
    }

    @Test
    void parseEachFormat() {
        assert parser.parse('1985-04-12') == date(1985, 4, 12)
        assert parser.parse('1985.04.12') == date(1985, 4, 12)
        assert parser.parse('1987-05-12T12:34:05') == date(1987, 5, 12, 12, 34, 5)
        assert parser.parse('03/12/2012') == date(2012, 3, 12)
        assert parser.parse('20120312') == date(2012, 3, 12)
        // Relative words are resolved against today(), so the expected value uses the same call.
        assert parser.parse('tomorrow') == parser.today() + 1
        // parseXmlDate keeps fractional seconds: '.456' gives 456 milliseconds.
        assert parser.parseXmlDate('2012-03-12 01:02:03.456').time % 1000 == 456
        assert parser.formatFilenameTimestamp(date(2012, 3, 12, 14, 5, 9)) == '20120312.140509'
        assert parser.formatIsoDate(date(2012, 3, 12)) == '2012-03-12'
    }

    @Test
    void unparseableTextGivesNull() {
        assert parser.parse('not a date') == null
        assert parser.parse('31-Foo-2012') == null
        assert parser.parse('') == null
        assert parser.parseXmlDate('2012-03') == null
    }

    @Test
    void hourMinuteSecondRules() {
        def hms = new HourMinuteSecond()
        // Extra minutes carry into the hours, so 1:90 becomes 02:30:00, and a lone number is read
        // as hours.
        assert hms.parse('1:90').toString() == '02:30:00'
        assert hms.parse('7').toString() == '07:00:00'
        // Adding past midnight wraps around: 23:59:30 plus one minute is 00:00:30.
        assert hms.set(23, 59, 30).add(0, 1, 0).toString() == '00:00:30'
        assert hms.sub(1, 0, 0).isZero()
        try {
            // Hours must stay below 24, so set rejects 24 with an IllegalArgumentException.
            hms.set(24, 0, 0)
            assert false
        } catch (IllegalArgumentException expected) {
        }
        // asImmutable gives an object whose next throws UnsupportedOperationException, while hms
        // itself still advances from 01:02:03 to a seconds value of 4.
        def fixed = hms.set(1, 2, 3).asImmutable()
        try {
            fixed.next()
            assert false
        } catch (UnsupportedOperationException expected) {
        }
        assert fixed.toHourMinuteSecond() == [1, 2, 3] && hms.next().seconds == 4
    }
}
