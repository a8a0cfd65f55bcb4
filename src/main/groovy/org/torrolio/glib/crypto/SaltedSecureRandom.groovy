/*
 * Lazily creates one SHA1PRNG generator from the SUN provider, seeds it once with saltSize bytes
 * from /dev/urandom when that file exists, and returns the same instance on later calls.
 */
package org.torrolio.glib.crypto

import java.security.SecureRandom

public class SaltedSecureRandom {
	private SecureRandom rand

	int saltSize=8*1024

	File urandom= new File("/dev/urandom")

	// Overwrites every byte of the given array with the fill value
	def clearBytes={byte[] bs, byte o=0 ->
		for (int i=0; i< bs.length;i++) {
			bs[i]=o
		}
	}

	public SecureRandom getSecureRandom() {
		// The first call creates and seeds the generator; later calls skip straight to the return.
		if (!rand) {
			rand= SecureRandom.getInstance("SHA1PRNG","SUN")

			/* Seed the generator from /dev/urandom when it exists, then
			 * wipe the salt buffer
			 */
			 if (urandom.exists()) {
				 byte[] salt= new byte[saltSize]
				 def input= new FileInputStream(urandom)
				 try {
					 input.read(salt)
				 } finally {
					 input.close()
				 }
				 // With the default saltSize of 8*1024, this seed is 8192 bytes.
				 rand.setSeed(salt)
				 clearBytes(salt)
				 salt= null
			 }
		}
		return rand
	}
	
}
