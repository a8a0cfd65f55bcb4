/*
 * Writes backup XML files into the temporary home's received folder and checks that
 * DataFeedService.main applies each file to the database it names, deciding row by row on the
 * version column. feed_item starts with ids 1, 2 and 4 at versions 1, 5 and 3. A second database,
 * glib_test_partner, is created for the other file.
 */
package org.torrolio.glib.services

import groovy.sql.Sql
import org.junit.Test
import org.torrolio.glib.TestHome
import org.torrolio.glib.dao.DataSourceConnector

class DataFeedServiceTest {

    @Test
    void runAppliesReceivedBackupsByVersion() {
        def home = TestHome.create()
        def db = new Sql(new DataSourceConnector().mySqlDataSource('glib_test'))
        db.execute('drop table if exists feed_item')
        db.execute('create table feed_item (id bigint primary key, name varchar(32), version bigint not null)')
        [[1, 'one', 1], [2, 'two', 5], [4, 'four', 3]].each {
            db.executeInsert('insert into feed_item values (?, ?, ?)', it)
        }
        db.execute('create database if not exists glib_test_partner')
        db.execute('drop table if exists glib_test_partner.partner_item')
        db.execute('create table glib_test_partner.partner_item (id bigint primary key, name varchar(32), version bigint not null)')
        def row = { id, name, version ->
            "<row><column name='id'>$id</column><column name='name'>$name</column><column name='version'>$version</column></row>"
        }
        def received = new File(home, 'exchange/web/received')
        // Each row shows one rule. Id 1 has a newer version and is updated, id 2 has an equal
        // version and is kept, id 3 is new and is inserted, and id 4 has an older version and is
        // kept.
        new File(received, 'dataBackupService.20240101.000000.xml').text =
                "<?xml version='1.0'?><backup database='glib_test'><table name='feed_item' count='4'>" +
                row(1, 'one v2', 2) + row(2, 'two again', 5) + row(3, 'three', 0) + row(4, 'four old', 1) +
                '</table></backup>'
        new File(received, 'dataBackupService.20240102.000000.xml').text =
                "<backup database='glib_test_partner'><table name='partner_item'>${row(7, 'seven', 0)}</table></backup>"
        // A file without the backup name prefix stays in received, while both backup files end up
        // in processed.
        new File(received, 'other.xml').text = '<backup/>'

        DataFeedService.main()

        assert db.rows('select id, name, version from feed_item order by id').collect { [it.id, it.name, it.version] } ==
                [[1, 'one v2', 2], [2, 'two', 5], [3, 'three', 0], [4, 'four', 3]]
        assert db.rows('select id, name from glib_test_partner.partner_item').collect { [it.id, it.name] } == [[7, 'seven']]
        assert received.list() as List == ['other.xml']
        assert new File(home, 'exchange/web/processed').list().sort() ==
                ['dataBackupService.20240101.000000.xml', 'dataBackupService.20240102.000000.xml']
    }
}
