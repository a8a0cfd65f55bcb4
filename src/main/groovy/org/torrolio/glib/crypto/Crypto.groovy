package org.torrolio.glib.crypto

import java.security.Key
import java.security.Security

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Groovy symmetrical encryption class using Bouncy Castle and a salted SecureRandom
 */
class Crypto
{
  /** Java crypto provider name */
  def provider = 'BC'

  /** Encryption algorithm */
  def algorithm = 'AES'

  /** Cipher mode of operation */
  def mode = 'CBC'

  /** Padding */
  def padding = 'PKCS7Padding'

  /** Initialization vector */
  def ivSpec

  /** Size of initialization vector */
  def ivSize = 16

  /** Symmetrical key size */
  def bits = 256

  /** Reusable key generator */
  def keyGenerator

  /** A salted PRNG */
  def rand = new SaltedSecureRandom()

  /** Proxy to the PRNG's clearBytes property */
  def clearBytes = rand.clearBytes

  /** Static initialization registers Bouncy Castle if it is not yet installed */
  static {
    if (!Security.getProvider('BC'))
      Security.addProvider(new BouncyCastleProvider())
  }

  /** Computes a random IV of ivSize bytes */
  public Object generateIV()
  {
    byte[] iv = new byte[ivSize]
    rand.secureRandom.nextBytes(iv)
    ivSpec = new IvParameterSpec(iv)
  }

  /** Generates a random key for the configured algorithm */
  public byte[] generateKey()
  {
    if (!keyGenerator) {
      keyGenerator = KeyGenerator.getInstance(algorithm, provider)
      keyGenerator.init(rand.getSecureRandom())
    }
    def secretKey = keyGenerator.generateKey()
    return secretKey.encoded
  }

  /** Creates a key specification from the given password */
  public Key createKeySpec(byte... password)
  {
    // Strength is determined by the corresponding encryption bit length
    byte[] bytes = new byte[bits/8]

    // Transpose password elements to byte array; remaining positions get their index
    for (def i = 0; i < bytes.length; i++)
      bytes[i] = (i < password.length) ? password[i] : (Byte) i
  
    // Create the key with parameter spec
    new SecretKeySpec(bytes, algorithm)
  }

  /** Creates a cipher for the algorithm/mode/padding with IV */
  public Cipher createCipher()
  {
    String transform = "${algorithm}/${mode}/${padding}"
    if (!ivSpec)
      ivSpec = generateIV()
    return Cipher.getInstance(transform, provider)
  }

  /** Returns an encrypted byte array */
  public byte[] encrypt(String text, byte... key)
  {
    def cipher = createCipher()

    cipher.init(Cipher.ENCRYPT_MODE, createKeySpec(key), ivSpec, rand.secureRandom)
    return cipher.doFinal(text.bytes)
  }

  /** Returns a decrypted byte array */
  public byte[] decrypt(byte[] data, byte... key)
  {
    def cipher = createCipher()

    cipher.init(Cipher.DECRYPT_MODE, createKeySpec(key), ivSpec, rand.secureRandom)
    return cipher.doFinal(data)
  }

  /** Returns the decrypted text extracted from the cipher */
  public String decryptToString(byte[] data, byte... key)
  {
    return new String(decrypt(data,key))?.trim()
  }

  /** Returns a human-readable description of the current cipher */
  public String getSpec()
  {
    return "${algorithm}/${mode}/${padding}"
  }

  /**
   * Factory to return a Blowfish cipher
   *
   * @param opts Options map (currently not applied)
   */
  public static Crypto getBlowfish(def opts)
  {
    def o = new Crypto()
    o.algorithm = 'Blowfish'
    o.mode = 'CBC'
    o.padding = 'PKCS7Padding'
    o.provider = 'BC'
    o.ivSize = 8
    return o
  }

  /**
   * Factory to return an AES cipher
   *
   * @param opts Options map (currently not applied)
   */
  public static Crypto getAes(def opts)
  {
    def o = new Crypto()
    o.algorithm = 'AES'
    o.mode = 'CBC'
    o.padding = 'PKCS7Padding'
    o.provider = 'BC'
    o.ivSize = 16
    return o
  }

  /** Returns a default Blowfish cipher */
  public static Crypto getBlowfish()
  {
    getBlowfish([:])
  }

  /** Returns a default AES cipher */
  public static Crypto getAes()
  {
    getAes([:])
  }
}
