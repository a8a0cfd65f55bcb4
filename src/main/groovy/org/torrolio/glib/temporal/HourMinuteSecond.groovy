/*
 * Keeps a time of day as a count of seconds since midnight, changed through closure fields that
 * validate their inputs and return the instance so calls can chain. Getters and toString derive
 * hours, minutes and seconds from that count. asImmutable copies the count into a new instance
 * whose mutating closures throw.
 */
package org.torrolio.glib.temporal

import org.apache.commons.logging.LogFactory

class HourMinuteSecond
{
	static final log = LogFactory.getLog( 'org.torrolio.glib.temporal.HourMinuteSecond' )
	private int time

	static final IntRange hourRange = new IntRange( 0, 23 )
	// Minutes and seconds may span a whole day, so set(0, 90, 0) passes validation and stores 5400
	// seconds, printed as 01:30:00.
	static final IntRange minuteRange = new IntRange( 0, 1439 )
	static final IntRange secondRange = new IntRange( 0, 86399 )

	HourMinuteSecond()
	{
	}

	static HourMinuteSecond fromDate( date )
	{
		def hms = new HourMinuteSecond()
		hms.time = hms.toSeconds( date.hours, date.minutes, date.seconds )
		hms
	}

	static HourMinuteSecond now()
	{
		fromDate( new Date() )
	}

	def parse = 
		{ value ->
			if( !value ) return null	
			Integer h=0, m=0, s=0
			def hhmmss = value.tokenize( ':' )
			// falls through so that missing trailing fields stay zero
			switch( hhmmss.size() )
			{
				// A single token is taken as hours, so "7" gives 07:00:00, and "1:90" gives 9000
				// seconds, or 02:30:00.
				case 3: s=Integer.parseInt( hhmmss[2] )
				case 2: m=Integer.parseInt( hhmmss[1] )
				case 1: h=Integer.parseInt( hhmmss[0] )
			}
			validate( h, m, s )

			time = toSeconds( h, m, s )

			this
		}

	def next =
		{ it=null -> time++; time = time % secondRange.size(); this }

	def previous = 
		{ it=null -> time--; if( time < 0) time=0;  this }

	def add =
		{ h, m, s ->
			validate( h, m, s )
			Integer n = h*60*60 + m*60 + s
			log.debug "add h,m,s ${h},${m},${s} = ${n} seconds"
			time = (time + n	) % secondRange.size()
			this
		}

	def sub =
		{ h, m, s ->
			validate( h, m, s )
			Integer n = h*60*60 + m*60 + s
			log.debug "sebtract h,m,s ${h},${m},${s} = ${n} seconds"
			time = (time - Math.min( n, time ))
			this
		}
	def set =
		{ h, m, s ->
			validate( h, m, s )
			time = toSeconds( h, m, s )
			this
		}

	def clear = { it=null -> time = 0; this }

	synchronized HourMinuteSecond asImmutable() 
	{
		// The default parameters let one closure replace the zero, one and three argument
		// mutators.
		def throwImmutableException = { a=0,b=0,c=0 -> throw new UnsupportedOperationException( 'method is not available, this class is immutable' ) }

		def obj = new HourMinuteSecond( time: time )
		obj.parse = throwImmutableException
		obj.next = throwImmutableException
		obj.previous = throwImmutableException
		obj.add = throwImmutableException
		obj.sub = throwImmutableException
		obj.clear = throwImmutableException
		obj.set = throwImmutableException

		obj
	}

	private void validate( h, m, s )
	{
		if( !hourRange.contains( h ) ) throw new IllegalArgumentException( "hour value '${h}' is out of range.")
		if( !minuteRange.contains( m ) ) throw new IllegalArgumentException( "minute value '${m}' is out of range." )
		if( !secondRange.contains( s ) ) throw new IllegalArgumentException( "second value '${s}' is out of range." )
	}

	int toSeconds( int h, int m, int s )
	{
		h*60*60 + m*60 + s
	}

	boolean isZero()
	{
		time == 0
	}

	int getHours(){ (Integer)( time / (60*60) ) % 24 }
	int getMinutes(){ (Integer)( time / 60 ) % 60 }
	int getSeconds(){ time % 60 }
	def toHourMinuteSecond(){ [ getHours(), getMinutes(), getSeconds() ] }

	String toString()
	{
		String.format( '%02d:%02d:%02d', getHours(), getMinutes(), getSeconds() )
	}
}
