/*
 * Runs DataBackupService against glib_test, using a config file written into the staging folder of
 * a fresh temporary home. setUp recreates backup_item with one row an hour old and one two days
 * old; the recent row has a null note. The tests cover a full run through main, the defaults the
 * config parser fills in, and the rejection of an empty table list.
 */
package org.torrolio.glib.services

import groovy.sql.Sql
import java.sql.Timestamp
import org.junit.Before
import org.junit.Test
import org.torrolio.glib.TestHome
import org.torrolio.glib.dao.DataSourceConnector

class DataBackupServiceTest {
    File home
    Sql db

    @Before
    void setUp() {
        home = TestHome.create()
        db = new Sql(new DataSourceConnector().mySqlDataSource('glib_test'))
        db.execute('drop table if exists backup_item')
        db.execute('create table backup_item (id bigint primary key, name varchar(32), note varchar(32), last_updated datetime not null)')
        long now = System.currentTimeMillis()
        db.executeInsert('insert into backup_item values (?, ?, ?, ?)', [1, 'recent', null, new Timestamp(now - 3600000)])
        db.executeInsert('insert into backup_item values (?, ?, ?, ?)', [2, 'old', 'x', new Timestamp(now - 48 * 3600000)])
    }

    void writeConfig(String database) {
        // The service reads its settings from this fixed file name, and each test supplies only
        // the database element it needs.
        new File(home, 'exchange/web/staging/dataBackupService.config.xml').text = "<config>$database</config>"
    }

    @Test
    void runSpoolsTheRecentRows() {
        writeConfig('<database name="glib_test"><limit>10</limit><duration><hours>24</hours></duration><tableList> backup_item </tableList></database>')
        DataBackupService.main()

        def files = new File(home, 'exchange/web/spooled').listFiles()
        // The spooled file name carries an 8-digit and a 6-digit timestamp part, checked here by
        // digit count only.
        assert files.size() == 1 && files[0].name ==~ /dataBackupService\.\d{8}\.\d{6}\.xml/
        def xml = new XmlSlurper().parse(files[0])
        assert xml.@database == 'glib_test'
        // With a 24 hour window only row 1 qualifies, so the table count is 1.
        assert xml.table.@name == 'backup_item' && xml.table.@count == '1'
        assert xml.table.row.size() == 1
        // The note column is null in that row and is left out, which leaves three columns.
        assert xml.table.row.column.collect { it.@name.text() } == ['id', 'name', 'last_updated']
        assert xml.table.row.column.find { it.@name == 'name' } == 'recent'
    }

    @Test
    void configFallsBackToDefaults() {
        writeConfig('<database name="glib_test"><duration><hours>0</hours></duration><tableList>a, b ,c</tableList></database>')
        def service = new DataBackupService()
        service.parseConfigFile()
        // With no limit element the limit is 5000, and hours of 0 gives the 24 hour default, not
        // an empty window. The gap is rounded to whole hours for the check, and table names are
        // trimmed after splitting on commas.
        assert service.dbName == 'glib_test' && service.limit == 5000
        assert service.tableList == ['a', 'b', 'c']
        long hours = Math.round((System.currentTimeMillis() - service.minUpdateDate.time) / 3600000)
        assert hours == 24
    }

    @Test(expected = AssertionError)
    void runRejectsAnEmptyTableList() {
        writeConfig('<database name="glib_test"><tableList> </tableList></database>')
        new DataBackupService().run()
    }
}
