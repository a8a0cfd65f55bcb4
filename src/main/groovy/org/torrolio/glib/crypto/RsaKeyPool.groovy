/*
 * Keeps a singleton pool of RSA key pairs from the BouncyCastle provider. The first getKeyPair
 * call loads stored pairs and tops the pool up with generated ones to minPoolSize. Synchronized
 * methods guard the shared pool and index.
 */
package org.torrolio.glib.crypto

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Security

import org.bouncycastle.jce.provider.BouncyCastleProvider

class RsaKeyPool {

	static private final RsaKeyPool instance = new RsaKeyPool()

	int keySize = 2 * 1024
	int minPoolSize = 10
	def generator
	def pool = []
	int index = 0

	private RsaKeyPool () {
		if (!Security.getProvider('BC')) Security.addProvider(new BouncyCastleProvider())

		generator = KeyPairGenerator.getInstance('RSA', 'BC')
		// The generator is sized here, so changing keySize afterwards does not affect it.
		generator.initialize (keySize, new SaltedSecureRandom().getSecureRandom())
	}

	synchronized void readKeyStore() {
		def store = new RsaKeyStore ()
		store.verbose = true
		store.readKeys().each { rawKey ->
			def pair = Rsa.parseRawHexKeys (rawKey)
			pool << pair
		}
		initPool()
		if (store.verbose) store.log("pool count: ${pool.size()}")
	}

	static RsaKeyPool getInstance() { instance }

	synchronized private void initPool () {
		// With 3 stored keys and minPoolSize 10, seven pairs are generated.
		while (pool.size() < minPoolSize) createKeyPair ()
	}

	synchronized void createKeyPair () {
		def pair = generator.generateKeyPair()
		pool << pair
	}

	// hands out the pooled pairs in turn, wrapping around at the end
	synchronized KeyPair getKeyPair() {
		if (pool.empty) readKeyStore()

		def current = index ++
		def pair = pool [current]
		// With 10 pairs, taking pool[9] makes index 10, which resets to 0.
		if (index >= pool.size()) index = 0
		return pair
	}
}
