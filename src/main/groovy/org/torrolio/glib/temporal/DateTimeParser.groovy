/*
 * Turns loosely formatted date strings into java.util.Date values and formats dates back into
 * fixed text patterns. parse() first handles the keywords now, today, yesterday and tomorrow. It
 * then tests the string against a series of whole-string regexes, each routed to one
 * format-specific parser, and returns the first non-null result. SimpleDateFormat instances are
 * created on first use and kept in fields, so later calls reuse one instance per pattern.
 */
package org.torrolio.glib.temporal

import java.text.SimpleDateFormat
import org.apache.commons.logging.LogFactory

/**
 *	A Date parser for common date formats.
 *
 * 	<pre>
 * Example input strings and parse() results:
 *
 *      parse("20120312")		-> yyyyMMdd 		"20120312" 	-> 2012/03/12 00:00:00.000
 *   	parse("19910918")		-> yyyyMMdd 		"19910918" 	-> 1991/09/18 00:00:00.000
 *      parse("18-Sep-1991")	-> dd-mmm-yyyy 		"18-Sep-1991"	-> 1991/09/18 00:00:00.000
 *      parse("1985-04-12")	-> yyyy-mm-dd 		"1985-04-12"	-> 1985/04/12 00:00:00.000
 *      parse("1987-05-12 12:34:05")	-> yyyy-mm-dd hh:mm:ss "1987-05-12 12:34:05" -> 1987/05/12 12:34:05.000
 * </pre>
 */
class DateTimeParser {
	static final def log = LogFactory.getLog("org.torrolio.glib.temporal.DateTime")

	SimpleDateFormat isoDateFormat
	SimpleDateFormat isoDateTimeFormat
	SimpleDateFormat monthNameFormat
	SimpleDateFormat usDateFormat
	SimpleDateFormat ymdFormat
	
	List quick = [ 'now', 'today', 'tomorrow', 'yesterday' ]

	/**
	 * Null or empty input returns null. A string that matches a regex but fails its parser falls
	 * through to the later checks, and null comes back if every check fails.
	 */
	public Date parse(def str) {
		if (!str) return null
		
		String s = str.toString()
		if (quick.contains(s)) {
			switch (s) {
				case 'now':
					return new Date()
					
				case 'today':
					return today()
					
				case 'yesterday':
					return today().minus(1)
					
				case 'tomorrow':
					return today().plus(1)
			}
		}
		
		Date dt = null
		// `==~` must match the whole string, so "1985-04-12" is handled here while "1985-04-12
		// 10:00:00" only matches the next check.
		if (s ==~ /[12]\d{3}[.-][01]\d[.-][0-3]\d/) {
			dt = parseIsoDate(s)
			if (dt) return dt
		}
		if (s ==~ /[12]\d{3}[.-][01]\d[.-][0-3]\d[ T][012]\d:[0-5]\d:[0-5]\d/) {
			dt = parseIsoDateTime(s)
			if (dt) return dt
		}
		if (s ==~ /[0-3]\d-\w{3}-[12]\d{3}/) {
			dt = parseMonthNameDate(s)
			if (dt) return dt
		}
		if (s ==~ /[01]\d\/[0-3]\d\/[12]\d{3}/) {
			dt = parseUSDate(s)
			if (dt) return dt
		}
		// The second digit must be 9 or 0, so "20120312" and "19910918" reach the yyyyMMdd parser.
		if (s ==~ /[12][90]\d{2}[01]\d[0-3]\d/) {
			dt = parseYMD(s)
			if (dt) return dt
		}

		return dt
	}

	Date parseXmlDate(def s) {
		s = s?.toString()
		if (!s) return null
		
		// The TZ is not implemented.
		
		// ISO Datetimes get mapped to xmlDate, so the 'T' separator is turned into a space here.
		if (s.size() > 10 && s[10] == 'T') {
			s = s.replaceFirst('T', ' ')
		}
		
		def ss = s.tokenize('- :.')	// Include the '.' to split off the milliseconds.
		// At least a year, month and day are needed, and later tokens are optional.
		if (ss.size() < 3) return null
		
		
		def dt = new DateTime(year:Integer.parseInt(ss[0]), month:Integer.parseInt(ss[1]), day:Integer.parseInt(ss[2]))
		dt.clearTime()
		if (ss.size() > 3) dt.setHours(Integer.parseInt(ss[3]))
		if (ss.size() > 4) dt.setMinutes(Integer.parseInt(ss[4]))
		if (ss.size() > 5) dt.setSeconds(Integer.parseInt(ss[5]))
		if (ss.size() > 6) dt.setMillis(Integer.parseInt(ss[6]))

		return dt.calendar.getTime()
	}

	Date parseYMD(def s) {
		s = s?.toString()
		if (!s) return null
		
		if (!ymdFormat) ymdFormat = new SimpleDateFormat("yyyyMMdd")
		return parsePattern(ymdFormat, s)
	}
	
	Date parseMonthNameDate(def s) {
		s = s?.toString()
		if (!s) return null
		
		if (!monthNameFormat) monthNameFormat = new SimpleDateFormat("dd-MMM-yyyy")
		return parsePattern(monthNameFormat, s)
	}
	
	Date parseUSDate(def s) {
		s = s?.toString()
		if (!s) return null
		
		if (!usDateFormat) usDateFormat = new SimpleDateFormat("MM/dd/yyyy")
		return parsePattern(usDateFormat, s)
	}

	Date parseIsoDate(def s) {
		s = s?.toString()
		if (!s) return null
		
		if (!isoDateFormat) isoDateFormat = new SimpleDateFormat("yyyy-MM-dd")
		// Dotted input such as "2012.03.12" is rewritten to "2012-03-12", because the regex in
		// parse() accepts either separator.
		return parsePattern(isoDateFormat, s.replaceAll('\\.', '-'))
	}

	Date parseIsoDateTime(def str) {
		def s = str.toString()
		if (!s) return null
		
		return parseXmlDate(s)
	}

	Date parsePattern(SimpleDateFormat df, def s) {
		s = s?.toString()
		if (!s) return null
		
		Date dt = null
		try {
			df.setLenient(false)
			dt = df.parse(s)
		} catch (Exception ex) {
			dt = null
		}
		return dt
	}

	Date today() {
		return new DateTime().clearTime().getDate()
	}
	
	Date now() {
		return new Date()
	}
	
	String formatIsoDate(Date dt) {
		if (!dt) return null
		if (!isoDateFormat) isoDateFormat = new SimpleDateFormat("yyyy-MM-dd")
		return isoDateFormat.format(dt)
	}
	
	String formatIsoDateTime(Date dt) {
		if (!dt) return null
		if (!isoDateTimeFormat) isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
		return isoDateTimeFormat.format(dt)
	}
	
	/**
	 * A null date stamps the current time, so 2012/03/12 14:05:09 gives "20120312.140509". A new
	 * formatter is built on each call.
	 */
	String formatFilenameTimestamp(Date dt) {
		def o = dt
		if (!o) o = new Date()
		def f = new SimpleDateFormat('yyyyMMdd.HHmmss')
		return f.format(o)
	}

	public static void main(String... args) {
		def parser = new DateTimeParser()
		println parser.parse(args[0])
	}
}
