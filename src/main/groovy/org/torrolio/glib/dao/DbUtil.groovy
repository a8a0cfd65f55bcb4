/*
 * Converts dates to JDBC Timestamps and maps underscore column names to camel-case field names and
 * back.
 */
package org.torrolio.glib.dao

import java.sql.Timestamp
import java.util.Date

import org.apache.commons.lang.StringUtils
import org.torrolio.glib.temporal.DateTime

class DbUtil {
	String dbname
	
	/** Converts a Date, DateTime or millisecond Long to a Timestamp; no value means now */
	Timestamp timestamp(Object date) {
		def ldt = null
		// Groovy truth sends both null and 0L here, so 0L gives the current time, not the epoch.
		if (!date) {
			ldt = System.currentTimeMillis()
		} else if (date instanceof Date) {
			ldt = date.time
		} else if (date instanceof DateTime) {
			ldt = date.milliseconds
		} else if (date instanceof Long) {
			ldt = date
		}
		return new Timestamp(ldt)
	}
	
	/** Turns a column name like some_column into someColumn */
	def normalizeColumnName(s) {
		def name = null
		// tokenize drops empty tokens, so "A__B" gives "aB"; an empty or all-underscore name
		// returns null.
		s.toLowerCase().tokenize("_").each { word ->
			if (name) {
				name += StringUtils.capitalize(word)
			} else {
				name = word
			}
		}
		return name
	}
	
	/** Turns a field name like someField into some_field */
	def normalizeFieldName(s) {
		def field = new StringBuilder()
		s.toCharArray().each { c ->
			if (Character.isUpperCase(c)) {
				// "userId" becomes "user_Id", then lower-cased to "user_id"; a leading capital
				// gives a leading underscore.
				field.append("_$c")
			} else {
				field.append(c)				
			}			
		}
		return field.toString().toLowerCase()
	}
	
	Timestamp timestamp() {
		return timestamp(null) 
	}
}
