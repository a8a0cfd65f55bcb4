/*
 * Runs the DAO classes against a live MySQL test database reached through DataSourceConnector.
 * setUp recreates query_item with five rows: DISPLAY_ORDER is ten times the id, last_updated is i
 * hours in the past, and row 2 has a note of one space. The paging, lookup, count and
 * backup-cutoff assertions rely on these exact values.
 */
package org.torrolio.glib.dao

import groovy.sql.Sql
import java.sql.Timestamp
import org.junit.Before
import org.junit.Test

class DaoTest {
    Sql db

    @Before
    void setUp() {
        db = new DataSourceConnector().getMySqlConnection('glib', DataSourceConnector.TEST)
        db.execute('drop table if exists query_item')
        db.execute('create table query_item (id bigint primary key, DISPLAY_ORDER int, note varchar(16), last_updated datetime not null)')
        long now = System.currentTimeMillis()
        (1..5).each { i ->
            db.executeInsert('insert into query_item values (?, ?, ?, ?)',
                    [i, 10 * i, i == 2 ? ' ' : 'n' + i, new Timestamp(now - i * 3600000)])
        }
    }

    @Test
    void connectorsReachTheirDatabases() {
        // The TEST setting selects the glib_test database, which the database() query confirms.
        assert db.firstRow('select database() db').db == 'glib_test'
        def mysql = new Sql(new DataSourceConnector().mySqlDataSource('glib_test'))
        assert mysql.firstRow('select count(*) n from query_item').n == 5

        // Only the URL and user are read back from the Oracle source; no query is run against it.
        def oracle = new DataSourceConnector().oracleSource('jdbc:oracle:thin:@//localhost:1521/XE', 'scott', 'tiger')
        assert oracle.URL == 'jdbc:oracle:thin:@//localhost:1521/XE' && oracle.user == 'scott'
    }

    @Test
    void queryPagesRowsWithNormalizedNames() {
        // Offset 1 and limit 2 skip id 1 and return ids 2 and 3. The upper-case DISPLAY_ORDER is
        // read as displayOrder on rows but listed as 'display_order' in columns.
        def dao = new QueryDao(db: db, offset: 1, limit: 2, queryString: 'select * from query_item order by id')
        dao.query()
        assert dao.rows*.id == [2, 3] && dao.size() == 2
        assert dao.rows[0].displayOrder == 20
        assert dao.columns == ['id', 'display_order', 'note', 'last_updated']
        assert dao.tableName == 'query_item'

        assert new QueryDao(db: db, tableName: 'query_item').findAll()*.id == [1, 2, 3, 4, 5]
        assert dao.find('select * from query_item where id=?', [4]).displayOrder == 40
        // When no row matches, find returns an empty map, not null.
        assert dao.find('select * from query_item where id=?', [9]) == [:]
        // With a null query, find is expected to use the table name taken from the earlier query,
        // and [3] selects row 3.
        assert dao.find(null, [3]).note == 'n3'
        assert dao.count() == 5
        assert dao.count('select count(*) n from query_item where id > ?', [3]) == 2
    }

    @Test
    void backupWritesMatchingRowsUpToTheLimit() {
        // The cutoff is 150 minutes back, so rows 1 and 2 match. The count attribute reports both,
        // while limit 1 writes one row, which the test expects to be id 2.
        def since = [new Timestamp(System.currentTimeMillis() - 150 * 60000)]
        def dao = new DataBackupDao(db: db, tableName: 'query_item', params: since, limit: 1)
        dao.backup()
        def xml = new XmlSlurper().parseText(dao.writer.toString())
        assert xml.@count == '2' && xml.row.size() == 1
        assert xml.row.column.find { it.@name == 'id' } == '2'
        assert xml.row.column.find { it.@name == 'display_order' }.@type == 'INT'
        // Row 2's note is a single space, and the test expects such a blank column to be left out
        // of the row.
        assert !xml.row.column.any { it.@name == 'note' }

        def none = new DataBackupDao(db: db, tableName: 'query_item', params: [new Timestamp(System.currentTimeMillis())])
        none.backup()
        // When nothing is newer than now, backup leaves writer null instead of writing an empty
        // document.
        assert none.writer == null
    }
}
