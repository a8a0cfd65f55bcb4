/*
 * Exports one table's rows, updated at or after a given time, as XML into a writer. getCount runs
 * first with the same params, and no output is written when nothing matches. Otherwise a table
 * element carries the name and the count. Rows are ordered by last_updated and capped at limit,
 * one column element per non-blank value.
 */
package org.torrolio.glib.dao

import groovy.sql.Sql
import groovy.xml.MarkupBuilder
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class DataBackupDao {

    private static final Log log = LogFactory.getLog("org.torrolio.glib.dao.DataBackupDao")

    Sql db
    def writer
    def params
    def tableName
    int limit = 100
    /**
     * Set during backup from the query's result set.
     */
    def metaData

    void backup() {
        Integer count = getCount()
        // With no matching rows, backup returns before a writer is created or written to.
        if(count < 1) {
            return
        }

        def sql = "select * from $tableName where last_updated >= ? order by last_updated limit $limit"

        // Without a supplied writer, the output is reachable only through the writer property.
        if(!writer) {
            writer = new StringWriter()
        }

        def builder = new MarkupBuilder(writer)

        builder.table(name:tableName,count:count) {
            db.query(sql,params) { rs ->
                metaData = rs.getMetaData()
                while(rs.next()) {
                    "row" {
                        def col = 1
                        while(col <= metaData.getColumnCount()) {
                            def name = metaData.getColumnName(col).toLowerCase()
                            def type = metaData.getColumnTypeName(col)
                            def value = rs.getObject(col)
                            // blank values are left out of the backup
                            if(value != null && value?.toString()?.trim() != "") {
                                "column"(name:name,type:type,value)
                            }
                            col++
                        }
                    }
                }
            }
        }
        // A trailing newline puts the next export to the same writer on its own line.
        writer.write("\n")
    }

    int getCount() {
        // The limit applies to the single count row, so n can exceed the rows that backup writes.
        def sql = "select count(*) n from $tableName where last_updated >= ? order by last_updated limit $limit"
        def obj = db.firstRow(sql,params)
        return obj.n
    }
}
