/*
 * Runs select statements through a groovy.sql.Sql connection and turns each result row into a map
 * keyed by lowercased column names passed through DbUtil.normalizeColumnName. query and findAll
 * share one scanning loop that refills the shared rows, columns, metaData and tableName fields,
 * skipping the first offset rows and stopping after limit rows. query additionally wraps the scan
 * in beforeQuery and afterQuery, while processColumns and processRow run per result set and per
 * kept row as subclass hooks. find and count fetch a single row through firstRow, and db must be
 * set before any call.
 */
package org.torrolio.glib.dao

import groovy.sql.Sql
import java.sql.ResultSetMetaData
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class QueryDao {
  private static final Log log = LogFactory.getLog("org.torrolio.glib.dao.QueryDao")

  List                columns  // 列名のリスト
  List                rows     // 結果のリスト
  ResultSetMetaData   metaData // 　メタデータ
  Sql                 db       // Database Object

  int                 limit    // default : 0 (無制限)
  int                 offset   // defatlt : 0
  String              queryString
  String              tableName

  DbUtil              util = new DbUtil()

  int size() { rows?.size() ?: 0 }

  void configureColumns(rs) {
    columns  = []
    metaData = rs.getMetaData()
    // The table name comes from the first column only, and it replaces any earlier tableName.
    tableName = metaData.getTableName(1)
    for ( def i = 1; i <= metaData.getColumnCount(); i++ ) {
      columns.add(metaData.getColumnName(i).toLowerCase())
    }
  }

  void query( params=[] ) {
    assert db 
    assert params instanceof List
    // queryString is defaulted only when empty, so once set it is reused by later calls.
    if ( ! queryString && tableName) {
      queryString = "select * from ${tableName}"
    }
    assert queryString.startsWith("select ")
    Integer count = 0 
    rows = []

    beforeQuery()
    db.query(queryString, params) { rs ->
      configureColumns(rs)
      processColumns(columns)
      while (rs.next()) {
        // This return leaves the closure, which ends the scan. With offset 5 and limit 10, rows
        // 6–15 are kept, and the check on row 16 stops the scan.
        if (limit > 0 && rows.size() >= limit) return
        if (++ count > offset ) {
          Map row = [:]
          for( def i = 1; i <= metaData.getColumnCount(); i++ ) {
            def name = util.normalizeColumnName(metaData.getColumnName(i).toLowerCase())
            row[(name)] = rs.getObject(i)
          }
          processRow(row)
          rows << row
        }
      }
    }
    afterQuery()
  }

  def findAll( sql=null, params=[] ) {
    assert db
    assert params instanceof List
    if (! sql && tableName) {
      sql = "select * from ${tableName}"
    }
    assert sql.startsWith("select ")
    Integer count = 0 
    rows = []

    db.query( sql, params) { rs -> 
      configureColumns(rs)
      processColumns(columns)
      while (rs.next()) {
        if (limit > 0 && rows.size() >= limit) return
        if (++ count > offset ) {
          Map row = [:]
          for( def i = 1; i <= metaData.getColumnCount(); i++ ) {
            def name = util.normalizeColumnName(metaData.getColumnName(i).toLowerCase())
            row[(name)] = rs.getObject(i)
          }
          processRow(row)
          rows << row
        }
      }
    }
    return rows
  }
  
  def find( sql, params=[]) {
    assert db
    assert params instanceof List
    if (! sql && params[0] > 0 ) {
      sql = "select * from ${tableName} where id=?"
    }
    def obj = db.firstRow( sql, params)
    Map row = [:]
    obj.each { k,v -> row[util.normalizeColumnName(k)] = v }
    row
  }

  /* ------------------  **
  ** for Override below **
  ** ------------------- */

  int count( sql= null, params=[]) {
    assert db
    assert params instanceof List
    if (! sql ) {
      assert tableName
      sql = "select count(*) n from ${tableName} "
    }
    def obj = db.firstRow( sql, params)
    // Reads the alias n, so custom count sql must name its count column n.
    obj.n
  }

  void beforeQuery() {
    log.debug("beforeQuery")
  }

  void afterQuery() {
    log.debug("afterQuery")
  }

  void processColumns(columns) {
    log.debug("processColumns : ${columns?.size()}")
  }

  void processRow(row) {
    log.debug("processRow : ${row}")
  }
}
