/*
 * Wraps RSA with PKCS#1 padding through the Bouncy Castle provider, holding one public and one
 * private key per instance. Keys come from generation, from X.509 or PKCS#8 encoded bytes, or from
 * a "public:private" hex string, which keysToHexString writes back in the same form. encrypt uses
 * the public key and decrypt the private key, so the matching key must be set first. Each instance
 * owns one Cipher that every call re-initialises.
 */
package org.torrolio.glib.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Security
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

import org.bouncycastle.jce.provider.BouncyCastleProvider

class Rsa {
	static String spec = 'RSA/None/PKCS1Padding'
	private KeyFactory keyFactory
	private Cipher cipher
	RSAPublicKey pubKey
	RSAPrivateKey privKey

	private Rsa() {
		// The provider is added only when absent, and both the key factory and the cipher ask for
		// it by the 'BC' name.
		if(!Security.getProvider('BC')) {
			Security.addProvider(new BouncyCastleProvider())
		}
		keyFactory = KeyFactory.getInstance('RSA', 'BC')
		cipher = Cipher.getInstance(spec, 'BC')
	}

	static Rsa getInstance() {
		new Rsa()
	}

	/*
	 * convenience routines
	 */
	static Rsa fromHexKeys(String hexKeysString) {
		def pair = Rsa.parseRawHexKeys(hexKeysString)
		def rsa = new Rsa()
		rsa.setPublicKey(pair.getPublic().getEncoded())
		rsa.setPrivateKey(pair.getPrivate().getEncoded())
		rsa
	}
	
	static KeyPair parseRawHexKeys(String hexKeysString) {
		// Expects public hex, a colon, then private hex; without a colon, keys[1] is out of range
		// and throws.
		String[] keys = hexKeysString.split(':')
		def pub = ByteContainer.fromHexString(keys[0])
		def priv = ByteContainer.fromHexString(keys[1])
		
		def pubSpec = new X509EncodedKeySpec(pub.bytes)
		def privSpec = new PKCS8EncodedKeySpec(priv.bytes)
		// This instance is built only to reach its KeyFactory.
		def rsa = new Rsa()
			
		def pubKey = rsa.keyFactory.generatePublic(pubSpec)
		def privKey = rsa.keyFactory.generatePrivate(privSpec)

		return new KeyPair(pubKey, privKey)
	}
	
	KeyPair generateKeyPair() {
		this.generateKeyPair(2048)
	}

	KeyPair generateKeyPair(def keySize) {
		def generator = KeyPairGenerator.getInstance('RSA', 'BC')
		generator.initialize(keySize, new SaltedSecureRandom().getSecureRandom())

		def pair = generator.generateKeyPair()
		// Newly generated keys replace any keys the instance already held.
		pubKey = pair.getPublic()
		privKey = pair.getPrivate()

		return pair
	}

	String keysToHexString() {
		ByteContainer.toHexString(pubKey.getEncoded()) + ':' + ByteContainer.toHexString(privKey.getEncoded())
	}

	/*
	 * java based API
	 */
	// hex of the encoded public key, cut before the last occurrence of the exponent 10001
	String publicKeyToHexString() {
		def s = ByteContainer.toHexString(pubKey.getEncoded())
		Integer i = s.lastIndexOf('10001')
		s.substring(0, i)
	}

	def setPublicKey(byte... x509bytes) {
		def x509 = new X509EncodedKeySpec(x509bytes)
		RSAPublicKey key = keyFactory.generatePublic(x509)
		pubKey = key
		key
	}

	def setPrivateKey(byte... pkcs8bytes) {
		def pkcs = new PKCS8EncodedKeySpec(pkcs8bytes)
		RSAPrivateKey key = keyFactory.generatePrivate(pkcs)
		privKey = key
		key
	}

	def encrypt(byte... plainBytes) {
		// Encryption and decryption share one cipher, so it is re-initialised before each doFinal.
		cipher.init(Cipher.ENCRYPT_MODE, pubKey, new SaltedSecureRandom().getSecureRandom())
		cipher.doFinal(plainBytes)
	}

	def decrypt(byte... encryptedBytes) {

		// privKey must already be set by generateKeyPair, setPrivateKey or fromHexKeys.
		cipher.init(Cipher.DECRYPT_MODE, privKey)
		cipher.doFinal(encryptedBytes)
	}

}
