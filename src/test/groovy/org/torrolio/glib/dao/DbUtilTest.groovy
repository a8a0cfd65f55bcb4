/*
 * Checks DbUtil's conversion of DateTime, Date and epoch milliseconds to Timestamp, and its
 * mapping between underscore column names and camelCase field names.
 */
package org.torrolio.glib.dao

import java.sql.Timestamp
import org.junit.Test
import org.torrolio.glib.temporal.DateTime

class DbUtilTest {
    def util = new DbUtil()

    @Test
    void timestampOfEachKindOfDate() {
        def dt = new DateTime(year: 2024, month: 3, day: 16).clearTime()
        assert util.timestamp(dt) == new Timestamp(dt.milliseconds)
        assert util.timestamp(dt).toString() == '2024-03-16 00:00:00.0'
        assert util.timestamp(new Date(1000)) == new Timestamp(1000)
        assert util.timestamp(1234L) == new Timestamp(1234)
        long before = System.currentTimeMillis()
        // Both 0 and no argument mean the current time, so the results are at least the clock
        // value read just before.
        assert util.timestamp(0L).time >= before && util.timestamp().time >= before
    }

    @Test
    void namesMapBetweenColumnsAndFields() {
        assert util.normalizeColumnName('SOME__COLUMN_NAME') == 'someColumnName'
        assert util.normalizeColumnName('__') == null
        assert util.normalizeFieldName('userId') == 'user_id'
        // A leading capital turns into an underscore prefix, so 'Name' becomes '_name'.
        assert util.normalizeFieldName('Name') == '_name'
    }
}
