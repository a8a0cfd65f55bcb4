/*
 * Imports XML table exports from partner systems into MySQL: run takes each received file whose
 * name starts with the backup service name, moves it to staging, processes it, then moves it to
 * processed, skipping both moves when test is set. processFile parses tables into lists of row
 * maps, and processTableData inserts rows whose id is absent or updates them when the file's
 * version is higher. The data map is cleared for each file, while both counters are instance
 * fields that persist across every file in one run.
 */
package org.torrolio.glib.services

import org.apache.commons.logging.LogFactory
import org.torrolio.glib.dao.DataSourceConnector
import org.torrolio.glib.dao.QueryDao
import org.torrolio.glib.util.Exchange
import groovy.sql.Sql

/**
 * Reads data contained in the files from partner glib systems and
 * applies it to the local system.
 */
class DataFeedService {

	static final def log = LogFactory.getLog(DataFeedService.class.name)

	static final String version = "2008.09.27"

	def exchange = new Exchange()

	def data = [:]

	// SQL that is used to update/insert
	def insertStatements = [:]

	def updateStatements = [:]

	def connector = new DataSourceConnector()

	int updateCount = 0

	int insertCount = 0

	// Debugging: when set, files are not moved between exchange areas
	boolean test = false

	void run() {
		log.info("DataFeedService().run version - ${version}")

		def list = exchange.listReceivedFiles( "${DataBackupService.serviceName}." )

		list.each {file ->
			exchange.file = file

			// Move file to staging area

			if (!test) {
				// processFile is handed exchange.file as it stands after this move.
				exchange.moveToStaging()
			}

			// Process file

			processFile(exchange.file)

			// Move file to Processed

			if (!test) {
				exchange.moveToProcessed()
			}

			log.info("DataFeedService().run - file ${exchange.file}")
		}

	}

	def processFile(file) {
		def xml = new XmlSlurper().parse(file)

		def dbName = xml.@database.text()

		data.clear()
		xml.table.each {t ->
			def rows = extractTableData(t)

			// index by table name

			data[t.@name.text()] = rows
		}

		// data holds this file's tables only, so each is applied to this file's database.
		data.each () {tableName, rows ->
			processTableData(dbName, tableName, rows)
		}

		log.info("Update Count: ${updateCount}, Insert Count: ${insertCount}")
	}

	def processTableData(dbName, table, rows) {

		// Connect to the MySQL data source
		def  db = new Sql(connector.mySqlDataSource(dbName))
		def query = new QueryDao(db: db)

		log.info("${dbName}:${table}:${rows.size()}")

		// Each row's values are the column strings taken from the XML.
		rows.each {row ->

			// check to see if it exists

			def found = query.find("select * from ${quoteIdentifier(table)} where id=?",[row.id])

			// if found check version

			if (found) {

				// Version on the file is greater so update

				if (Long.parseLong(row.version) > found.version){
					// Values are collected in the same keySet order this statement uses, skipping
					// id, and id is appended last to fill the trailing where id=?.
					def sql = createUpdateStatement(table,row.keySet())
					List values = []
					row.each {ky, val ->
						if (ky != 'id') {
							values << val
						}
					}

					// Add the id

					values << row.id

					// Rows whose version is equal to or lower than the stored one are skipped;
					// Long.parseLong throws on a missing or non-numeric version.
					updateCount += db.executeUpdate(sql,values)

				}

			} else {

				// Not found so insert

				def sql = createInsertStatement(table,row.keySet())
				List values = []
				row.each {ky, val ->
					values << val
				}

				// The count added is the number of rows executeUpdate reports as affected.
				insertCount += db.executeUpdate(sql,values)
			}
		}

	}

	/**
	 * Create update statement using the 'id' as the where parameter. All other
	 * columns are updated to the incoming value
	 */
	def createUpdateStatement(table, columns) {
		List sql = []
		columns.each {v ->
			if (v != 'id') {
				sql << "${quoteIdentifier(v)}=?"
			}
		}

		return "update ${quoteIdentifier(table)} set ${sql.join(',')} where id=?"
	}

	/**
	 * Create insert statement with one parameter placeholder per column
	 */
	def createInsertStatement(table, columns) {
		List sql = []
		columns.each {v ->
			sql << "?"
		}

		return "insert into ${quoteIdentifier(table)} (${columns.collect { quoteIdentifier(it) }.join(',')}) values (${sql.join(',')})"
	}

	/**
	 * Quote a table or column name as a MySQL identifier
	 */
	private static String quoteIdentifier(name) {
		// Backticks inside the name are doubled, so a`b becomes `a``b`.
		return '`' + name.toString().replace('`', '``') + '`'
	}

	/*
 		<table name="baby_development">
 			<row>
 				<column name="id">1</column>
 				<column name="date_created">2008-09-27 08:53:45.0</column>
 				<column name="last_updated">2008-09-27 08:53:45.0</column>
 				<column name="code">male</column>
 				<column name="description">Developing Male</column>
 				<column name="display_order">0</column>
 				<column name="version">0</column>
 			</row>
 		</table>
 	 */
	def extractTableData(table) {
		List rows = []
		table.row.each{tableRow ->
			Map row = [:]
			tableRow.column.each {column ->
				def value = column.text()
				// A repeated column name keeps the last value, and every value stays a String.
				row [column.@name.text()] = value
			}
			rows << row
		}
		return rows

	}

	static void main(String[] args) {
		def service = new DataFeedService()
		service.run()
	}


}
