/*
 * Appends time-stamped lines to a named file in a logs folder under the user's home directory.
 * createLogger sets the logger's logfile field through getLogfile and returns its log closure,
 * which writes nothing while that field is null.
 */
package org.torrolio.glib.util

import java.text.SimpleDateFormat

/**
 * Provides a mechanism to write timestamped messages into a file on the local filesystem.
 */
class ExternalLogger {
    
    def root = new File( System.properties['user.home'], '/logs' )
    def dateformat = new SimpleDateFormat( 'HH:mm:ss.SSS' )
    
    def getLogDirectory = {
        root
    }
    
    def getLogProperties = {
        // TODO: read log properties (verbosity)
        def properties = null
        def logs = getLogDirectory()
        if( logs?.exists() ) {
            def configfile = new File( logs, 'log.properties' )
            if( configfile.exists() ) {
            }
        }
        properties
    }
    
    def getLogfile = { filename ->
        def logs = getLogDirectory()
        if( logs?.exists() ) {
            // Sets the field, not a local, even when the file is absent, so a later append creates
            // it.
            logfile = new File( logs, filename )
            if( logfile.exists() ) {
                return logfile
            }
        }
        null
    }

    /**
     * Writes lines like [09:05:03.007] started.
     */
    def log = { message -> logfile?.append( "[${dateformat.format( new Date() )}] $message\n" ) }
    
    def logfile
    
    public static createLogger( filename ) {
        def logger = new ExternalLogger()
        logger.getLogfile( filename )
        logger.&log
    }
}
