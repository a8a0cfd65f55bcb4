/*
 * Exercises FileRoller, Exchange and ExternalLogger in a fresh temporary home created before each
 * test. The roller test checks which files in logs get rolled. The exchange test walks one file
 * through the staging, spooled, received and processed folders. The logger test checks that
 * nothing is written once the logs folder is gone.
 */
package org.torrolio.glib.util

import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import org.junit.Before
import org.junit.Test
import org.torrolio.glib.TestHome

class UtilTest {
    File home

    @Before
    void setUp() {
        home = TestHome.create()
    }

    @Test
    void fileRollerRollsOnlyNonEmptyLogFiles() {
        def logs = new File(home, 'logs')
        new File(logs, 'app.log').text = 'line\n'
        new File(logs, 'empty.log').createNewFile()
        new File(logs, 'notes.txt').text = 'keep\n'

        FileRoller.main()

        // Only app.log is rolled: empty.log has no content, and notes.txt is not a .log file.
        def rolled = logs.listFiles().findAll { it.name.startsWith('app.log.') }
        assert rolled.size() == 1 && rolled[0].text == 'line\n'
        // The rolled copy has owner write permission removed, and the original is truncated to
        // zero length rather than deleted.
        assert !(PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(rolled[0].toPath()))
        assert rolled[0].name ==~ /app\.log\.\d{8}\.\d{6}/
        assert new File(logs, 'app.log').length() == 0
        assert logs.list().sort() == ['app.log', rolled[0].name, 'empty.log', 'notes.txt'].sort()
    }

    @Test
    void exchangeMovesAndListsTheCurrentFile() {
        def exchange = new Exchange()
        exchange.createStagingFile('order1.xml').text = '<order/>'
        new File(home, 'exchange/web/spooled/order1.txt').text = 'other'
        exchange.moveToStaging()
        exchange.moveToSpooled()
        // The listing matches the 'order' prefix but leaves out order1.txt in the same folder.
        assert exchange.listSpooledFiles('order')*.name == ['order1.xml']
        assert exchange.listSpooledFiles('invoice') == []

        exchange.moveToReceived()
        assert exchange.listReceivedFiles('order') == [exchange.file]
        exchange.moveToProcessed()
        assert exchange.file == new File(home, 'exchange/web/processed/order1.xml') && exchange.file.text == '<order/>'
        assert !new File(home, 'exchange/web/received/order1.xml').exists()
        try {
            // TestHome makes no errors folder, so the move fails with an IOException and the
            // exchange keeps pointing at the file in processed.
            exchange.moveToErrors()
            assert false, 'the errors folder does not exist'
        } catch (IOException expected) {
            assert exchange.file == new File(home, 'exchange/web/processed/order1.xml') && exchange.file.exists()
        }

        try {
            exchange.getTemplateFile('missing.xls')
            assert false, 'a missing template must fail'
        } catch (AssertionError expected) {
            // getTemplateFile guards with a Groovy assert, whose message quotes the failed
            // expression.
            assert expected.message.contains('file.exists()')
        }
    }

    @Test
    void externalLoggerWritesOnlyWhereTheLogsFolderExists() {
        def log = ExternalLogger.createLogger('job.log')
        log('started')
        log('done')
        def lines = new File(home, 'logs/job.log').readLines()
        assert lines.size() == 2 && lines[1] ==~ /\[\d\d:\d\d:\d\d\.\d{3}\] done/

        new File(home, 'logs').deleteDir()
        // Once the logs folder is deleted, the logger writes nothing and does not recreate the
        // folder.
        ExternalLogger.createLogger('job.log')('lost')
        assert !new File(home, 'logs').exists()
    }
}
