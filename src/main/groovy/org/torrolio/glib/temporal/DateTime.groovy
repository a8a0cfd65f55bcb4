/*
 * Wraps a mutable java.util.Calendar, set to the current time, behind Groovy property accessors,
 * comparisons, day arithmetic and string formatting. Some operations change this object in place
 * and return it (clearTime, previous, next), while plus and minus by days build a new DateTime.
 * Duration addition round-trips through a DatumDependentDuration built from the calendar fields.
 * Methods DateTime lacks are forwarded to the Calendar, and formatting uses named patterns from a
 * static map.
 */
package org.torrolio.glib.temporal

import groovy.time.BaseDuration
import groovy.time.DatumDependentDuration
import org.apache.commons.logging.LogFactory

import java.text.SimpleDateFormat

class DateTime {

  final static log = LogFactory.getLog("org.torrolio.glib.temporal.DateTime")
  /**
   * Named patterns for toString(key); db is also the pattern of every instance's default
   * formatter, and iso8601 appends a numeric zone offset such as -0800.
   */
  final static Map formats = [ db: 'yyyy-MM-dd HH:mm:ss', iso8601: "yyyy-MM-dd'T'HH:mm:ssZ", mdy: "MM/dd/yyyy", dmy: "dd.MM.yyyy", ddMMMyyyy: "dd-MMM-yyyy", datetime: "dd-MMM-yyyy HH:mm:ss", time: "HH:mm:ss" ]

  /**
   * Each instance starts at the current instant in the default zone, and every accessor below
   * reads or writes this one object.
   */
  final Calendar calendar = Calendar.getInstance()
  final SimpleDateFormat formatter = new SimpleDateFormat(formats.db)

  // ---------------------------------------------------------------------------------------------------
  // getters and setters

  int getYear() { calendar.get(Calendar.YEAR) }
  void setYear(int yyyy){ calendar.set(Calendar.YEAR, yyyy) }

  int getDay() { calendar.get(Calendar.DAY_OF_MONTH) }
  void setDay(int day) { calendar.set(Calendar.DAY_OF_MONTH, day) }
  

  /**
   * Example: a March date holds Calendar.MONTH 2, so getMonth returns 3 and setMonth(3) writes 2
   * back.
   */
  int getMonth() { calendar.get(Calendar.MONTH) + 1 }  // jan is 0 based which sucks
  void setMonth(int month) { calendar.set(Calendar.MONTH, month - 1) }  // jan is 0 based which sucks

  int getDayOfYear() { calendar.get(Calendar.DAY_OF_YEAR) }
  void setDayOfYear(int n) { calendar.set(Calendar.DAY_OF_YEAR, n) }

  Date getDate() { calendar.getTime() }
  void setDate(Date dt) { calendar.setTime(dt) }
  
  int getHours() { calendar.get(Calendar.HOUR_OF_DAY) }
  void setHours(int hours) { calendar.set(Calendar.HOUR_OF_DAY, hours) }

  int getMinutes() { calendar.get(Calendar.MINUTE) }
  void setMinutes(int minutes) { calendar.set(Calendar.MINUTE, minutes) }

  int getSeconds() { calendar.get(Calendar.SECOND) }
  void setSeconds(int seconds) { calendar.set(Calendar.SECOND, seconds) }

  int getMillis() { calendar.get(Calendar.MILLISECOND) }
  void setMillis(int tm) { calendar.set(Calendar.MILLISECOND, tm) }

  long getMilliseconds() { calendar.getTimeInMillis() }
  void setMilliseconds(long tm) { calendar.setTimeInMillis(tm) }
  

  // --------------------------------------------------------------------------------
  // Time arithmetic 

  boolean after(when) { this.compareTo(when) > 0 }
  boolean before(when) { this.compareTo(when) < 0 }
  /**
   * A DateTime or Calendar is compared by instant; an Integer argument matches no branch and
   * throws, so plain millisecond counts must be Long.
   */
  int compareTo(whenTo) {
   
    // based on our type, we handle it differently - first check if we were passed a DT as well       
    if ( whenTo instanceof DateTime)     return this.calendar.compareTo(whenTo.calendar)
    else if ( whenTo instanceof Calendar) return this.calendar.compareTo(whenTo)
    else if ( whenTo instanceof Date)     return calendar.getTime().compareTo(whenTo)
    else if ( whenTo instanceof Long)     return calendar.getTimeInMillis().compareTo(whenTo)
    else throw new ClassCastException("not a valid comparable type: " + whenTo.class)
  }
  
  synchronized clearTime() {

    Integer year = this.calendar.get(Calendar.YEAR)
    Integer month = this.calendar.get(Calendar.MONTH)
    Integer day = this.calendar.get(Calendar.DAY_OF_MONTH)
    // clear resets every field, including hour, minute, second and millisecond, so setting only
    // the saved date leaves midnight; the saved month is already 0-based and passes through
    // unchanged.
    this.calendar.clear()
    this.calendar.set(year, month, day)
    this  // we return a reference to THIS object, not calendar
	}

  boolean isSaturday() { this.calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY }
  boolean isSunday() { this.calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY }
  boolean isMonday() { this.calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY }
  boolean isTuesday() { this.calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY }
  boolean isWednesday() { this.calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY }
  boolean isThursday() { this.calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY }
  boolean isFriday() { this.calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY }

  boolean isWeekend() { this.isSaturday() || this.isSunday() }
  boolean isWeekday() { ! this.isWeekend() }

	/**
	 * Both move this object by one day in place and return it for chaining, unlike plus and minus,
	 * which leave it untouched.
	 */
	def previous() { this.calendar.add(Calendar.DATE, -1); this }
	def next() { this.calendar.add(Calendar.DATE, 1) ; this }

  def plus(int days) {
    def dt = this.calendar.getTime() + days
    new DateTime(date: dt)
  }
  def plus(BaseDuration duration) {
    // The sum's fields are written through the setters of a fresh DateTime; out-of-range values
    // such as day 35 are rolled over by the lenient Calendar.
    fromDuration(this.asDuration() + duration)
  }
  def minus(int days) {
    def dt = this.calendar.getTime() - days
    new DateTime(date: dt)
  }
  def minus(DateTime dt) {
    return daysBetween(dt)
  }
  def minus(Date dt) {
    // Groovy division of longs gives a decimal that the cast truncates, so 36 hours later yields 1
    // and 36 hours earlier yields -1.
    return (Integer) ((this.getMilliseconds() - dt.getTime()) / (24 * 60 * 60 * 1000))
  }
  
  static DateTime fromDuration(duration) {
    def dt = new DateTime()
    dt.year = duration.years
    dt.month = duration.months
    dt.day = duration.days
    dt.hours = duration.hours
    dt.minutes = duration.minutes
    dt.seconds = duration.seconds
    dt.millis = duration.millis
    dt
  }
  def asDuration() {
    return new DatumDependentDuration(this.year, this.month, this.day, this.hours, this.minutes, this.seconds, this.millis)
  }
  
  /**
   * Calculate number of whole days between two DateTime objects
   */
  int daysBetween(DateTime dt) {
    // Same truncating arithmetic as minus(Date), so a 23-hour span counts as 0 days.
    return (Integer) ((this.getMilliseconds() - dt.getMilliseconds()) / (24 * 60 * 60 * 1000))
  }
  
  boolean equals(obj) {
    // Equality is by instant only; null and other types are not equal.
    obj instanceof DateTime && this.calendar.getTimeInMillis() == obj.calendar.getTimeInMillis()
  }

  int hashCode() { calendar.getTimeInMillis().hashCode() }

	// --------------------------------------------------------------------------------
	// support for calling Calendar methods

	def invokeMethod(String name, args) {
		def results = null
		// Groovy routes calls DateTime cannot resolve here; only those the Calendar responds to
		// are forwarded, and others print a message and return null.
		if (calendar.metaClass.respondsTo(calendar, name)) {
			results = calendar.invokeMethod(name, args)
		}
		else println("could not locate method ${name}")
		results
	}


	// --------------------------------------------------------------------------------
	// conversion methods

	/**
	 * Format a date using the pattern of a predefined key.  If cannot locate key,
	 * will use the default format.
	 *
	 * @param key key of a static pattern
	 */
  String toString(key) {
    def pattern = formats[key]
    if (pattern) {
			log.debug(pattern)
      // A separate format from the static factory takes the named pattern, so the shared formatter
      // keeps the db pattern used by toString().
      def df = formatter.getDateInstance()
      df.applyPattern(formats[key])
      df.format(this.calendar.time)
    }
		else {
			log.warn("pattern not found for key=${key}")
      // Unknown or null keys fall back to the db pattern.
      formatter.format(this.calendar.time)
    }
  }

	String toString() {
		formatter.format(this.calendar.time)
	}

}
