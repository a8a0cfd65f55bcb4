/*
 * Computes an HMAC of a UTF-8 text, creating a random key and the Mac lazily on first use;
 * toString expects computeDigest to have run so that key and mac exist.
 */
package org.torrolio.glib.crypto

import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

class Hmac {
	static final def algorithms =  [ 'sha256':'HmacSHA256', 'md5':'HmacMD5' ]
	
	/** name of the HMAC algorithm to use. */
	def algorithm = algorithms['sha256']

	def key
	def text
	
	def mac
	def digest
	
	def init() {
		if ( ! key) {
			// Called with no argument, so the parameter is null and a HmacSHA256 key is made
			// whatever algorithm is set.
			key = generateKey()
		}
		// The Mac is built only once, so changing algorithm after the first init has no effect.
		if ( ! mac ) {
			mac = Mac.getInstance( algorithm.toLowerCase() )
			mac.init( key )
		}
		return this
	}
	
	static SecretKey generateKey( def algorithm ) {
		if ( ! algorithm ) {
			algorithm = algorithms['sha256']
		}
		return KeyGenerator.getInstance( algorithm ).generateKey()
	}
	
	def computeDigest() {
		init()
		// doFinal resets the Mac, so each call digests only the current text.
		digest = mac.doFinal( text.getBytes('UTF-8') )
		return digest
	}
	
	public String toString() {
		def k = new ByteContainer(bytes: key.encoded )
		def d = new ByteContainer(bytes: digest )
		def sBuf = new StringBuilder()
		sBuf.append( "algorithm:" ).append( mac.algorithm ).append( '\n' )
			.append( "text:" ).append( text ).append( "\n" )
			.append( "key:" ).append( k.toHexString() ).append( "\n" )
			.append( "digest:" ).append( d.toHexString() )
		return sBuf.toString()
	}
	
	public static void main( String ... args ) {
		def s = ( args.length > 0 ) ? args[0] : "this is a test string"
		def hmac = new Hmac( text: s )
		hmac.computeDigest()
		println hmac
	}
	
}
