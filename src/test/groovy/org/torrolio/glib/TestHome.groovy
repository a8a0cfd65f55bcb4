package org.torrolio.glib

import java.nio.file.Files

/** Points user.home at a new temporary folder laid out as the programs expect. */
class TestHome {
    static File create() {
        def home = Files.createTempDirectory('glib-home').toFile()
        ['staging', 'spooled', 'received', 'processed', 'templates'].each { new File(home, "exchange/web/$it").mkdirs() }
        new File(home, 'logs').mkdirs()
        new File(home, '.ssh').mkdirs()
        System.setProperty('user.home', home.path)
        home
    }
}
