/*
 * Reads an XML config naming a database, a row limit, a look-back period in hours and a
 * comma-separated table list, then backs those tables up into one timestamped XML file. For each
 * table, run builds a DataBackupDao that writes through a shared writer, with the cutoff date as
 * its params. The file is closed and moveToSpooled is called on the exchange. run calls
 * parseConfigFile itself and asserts its results.
 */
package org.torrolio.glib.services

import org.apache.commons.logging.LogFactory
import org.torrolio.glib.util.Exchange
import org.torrolio.glib.temporal.DateTimeParser
import org.torrolio.glib.dao.DataSourceConnector
import org.torrolio.glib.dao.DataBackupDao
import groovy.sql.Sql

/**
 * Runs data backup for one database specified in the config file.
 */
class DataBackupService{

    static final log =
        LogFactory.getLog("org.torrolio.glib.services.DataBackupService")
    static final String version = '2008.09.27'
    static String xmlDeclaration = '<?xml version="1.0"?>\n'
    static String serviceName = "dataBackupService"

    def exchange = new Exchange()
    def dbName
    def tableList
    def minUpdateDate
    def limit
    def configFile

//--------------------------------------------------------------------------

    void parseCommandLine(args){
    }

//--------------------------------------------------------------------------

    void parseConfigFile(){
        if(!configFile){
            // With no configFile set, the path comes from the exchange staging area, for example
            // dataBackupService.config.xml.
            configFile = exchange.createStagingFile("${serviceName}.config.xml")
        }
        def xml = new XmlSlurper().parse(configFile)
        def database = xml.database
        dbName = database.@name.toString()
        // A missing limit element yields empty text, so the limit falls back to 5000.
        limit = Integer.parseInt(
                    database.limit?.toString() ?: '5000'
                )
        // a missing or zero duration falls back to 24 hours
        Integer hours = Integer.parseInt(
                            database.duration?.hours?.text() ?: '0') ?: 24
        // With 24 hours the cutoff is 86,400,000 ms before now.
        minUpdateDate = new Date(System.currentTimeMillis() - (hours * 60 * 60 * 1000))
        // The list is rebuilt on each parse, and entries are trimmed. Blank table text gives an
        // empty list, which run's assert rejects.
        tableList = []
        database.tableList
                .text()
                .trim()
                .tokenize(",")
                .each{table ->
            tableList << table.trim()
        }
    }

//--------------------------------------------------------------------------

    void run(){
        log.info("DataBackupService().run version - ${version}")
        parseConfigFile()
        assert dbName
        assert tableList
        def file = exchange.createStagingFile(
                        "${serviceName}.${new DateTimeParser().formatFilenameTimestamp(new Date())}.xml")
        def source = new DataSourceConnector().mySqlDataSource(dbName)
        def writer = new FileWriter(file)
        writer.write(xmlDeclaration)
        writer.write("<backup database='${dbName}'>\n")
        // Tables are written in config order inside the single backup element. Each gets its own
        // Sql over the shared data source.
        tableList.each{tableName ->
            def dao = new DataBackupDao(tableName: tableName
                                        , db: new Sql(source)
                                        , limit: limit)
            dao.writer = writer
            dao.params = [minUpdateDate]
            dao.backup()
        }
        // The file is closed only after every table is written, so it is complete before
        // moveToSpooled.
        writer.write('</backup>')
        writer.flush()
        writer.close()
        exchange.moveToSpooled()
        log.info("DataBackupService().run - file ${exchange.file}")
    }

//--------------------------------------------------------------------------

    static void main(String[] args){
        def service = new DataBackupService()
        // parseCommandLine does nothing, so the default config path is used.
        service.parseCommandLine(args)
        service.run()
    }
}
