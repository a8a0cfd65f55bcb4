/*
 * Builds JDBC data sources for MySQL and Oracle and wraps a MySQL one, named per environment, in a
 * Groovy Sql.
 */
package org.torrolio.glib.dao

import groovy.sql.Sql
import javax.sql.DataSource
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource
import oracle.jdbc.pool.OracleDataSource

class DataSourceConnector {
	
	static final Log log = LogFactory.getLog("org.torrolio.glib.dao.DatabaseConnector") 

	/**
	 * Environment suffixes that getMySqlConnection appends to database names.
	 */
	static final String DEV = "development" 
	static final String TEST = "test" 
	static final String PROD = "production"
	

	/**
	 * Only user, password and an optional database name are set on the source.
	 */
	DataSource mySqlDataSource(def dbname = null, def user= "app_user", def password="PASSWORD_PLACEHOLDER") { 
		DataSource source = new MysqlDataSource()
		source.user = user
		source.password = password
		if (dbname != null) source.setDatabaseName(dbname)
		return source
	}
	
	/**
	 * User and password are applied only when given.
	 */
	DataSource oracleSource(def url, def user= null, def password= null) {
		def ds = new OracleDataSource()
		ds.setURL(url)
		if (user != null) ds.user = user
		if (password != null) ds.password= password
		return ds
	}
	
	
	// The database name is built as "<dbname>_<env>"
	Sql getMySqlConnection(def dbname = null, def env = DataSourceConnector.DEV) {
		log.debug(dbname)
		log.debug(env)
		// For example, "shop" and the default env give "shop_development"; a null dbname renders
		// as "null_development".
		def name = "${dbname}_${env}"
		return new Sql(mySqlDataSource(name))
	}
	
	
}
