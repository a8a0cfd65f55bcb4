/*
 * Checks the crypto helpers end to end: AES and Blowfish round trips, RSA keys surviving their hex
 * text form, the key pool and key store, GUIDs, the salted random source and the console mains.
 * Rsa and RsaKeyPool are reached through .instance. The pool is filled by a KeyPoolThread, which
 * is joined before any assertion. The key store test works in the .ssh folder of a TestHome home.
 */
package org.torrolio.glib.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Test
import org.torrolio.glib.Printed
import org.torrolio.glib.TestHome

class CryptoTest {

    @Test
    void aesAndBlowfishRoundTrip() {
        [Crypto.aes, Crypto.blowfish].each { crypto ->
            byte[] key = 'secret'.bytes
            byte[] encrypted = crypto.encrypt('attack at dawn', key)
            // ISO-8859-1 maps each byte to one char, so this only checks that the output differs
            // from the plaintext.
            assert new String(encrypted, 'ISO-8859-1') != 'attack at dawn'
            assert crypto.decryptToString(encrypted, key) == 'attack at dawn'
            // A fresh Crypto built from the same algorithm and IV also decrypts, so the result
            // depends on the key, algorithm and IV only, not on state kept in the shared instance.
            assert new Crypto(algorithm: crypto.algorithm, ivSpec: crypto.ivSpec).decryptToString(encrypted, key) == 'attack at dawn'
        }
        // The test expects a 32-byte key spec: the given byte followed by 1 through 31.
        assert Crypto.aes.createKeySpec(9 as byte).encoded as List == [9] + (1..31)
        assert Crypto.blowfish.spec == 'Blowfish/CBC/PKCS7Padding'
    }

    @Test
    void rsaKeysSurviveTheirHexForm() {
        def rsa = Rsa.instance
        rsa.generateKeyPair(1024)
        byte[] encrypted = rsa.encrypt('hello'.bytes)
        def copy = Rsa.fromHexKeys(rsa.keysToHexString())
        assert new String(copy.decrypt(encrypted)) == 'hello'
        assert rsa.keysToHexString().startsWith(rsa.publicKeyToHexString())
        try {
            // Taking only the text before the first colon leaves no second field, and the parser
            // is expected to fail with an array index error.
            Rsa.parseRawHexKeys(rsa.keysToHexString().split(':')[0])
            assert false, 'keys without a colon must fail'
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    void keyPoolThreadFillsThePoolThatHandsPairsOutInTurn() {
        def pool = RsaKeyPool.instance
        pool.minPoolSize = 2
        def thread = new KeyPoolThread()
        thread.start()
        thread.join()
        assert pool.pool.size() == 2
        // With two pairs in the pool, successive getKeyPair calls cycle through it: index 0, then
        // 1, then 0 again.
        assert [pool.keyPair, pool.keyPair, pool.keyPair] == [pool.pool[0], pool.pool[1], pool.pool[0]]
    }

    @Test
    void keyStoreKeepsTheKeysItReadAndAddsUpToMinKeys() {
        def home = TestHome.create()
        def rsa = Rsa.instance
        rsa.generateKeyPair(1024)
        def stored = new File(home, '.ssh/raw-keypair.store')
        // The second line has no colon. After readKeys, createKeys and writeKeys the file holds
        // exactly three parseable pairs, with the original first, so the bad line is gone and new
        // pairs were made up to minKeys.
        stored.text = rsa.keysToHexString() + '\nno colon here'

        def store = new RsaKeyStore(minKeys: 3)
        store.readKeys()
        store.createKeys()
        store.writeKeys()

        def lines = stored.readLines()
        assert lines.size() == 3 && lines[0] == rsa.keysToHexString()
        lines.each { assert Rsa.parseRawHexKeys(it).public }
    }

    @Test
    void guidAndSaltedRandom() {
        def guid = new Guid()
        assert Guid.fromString(guid.toString()).uuid == guid.uuid
        assert new Guid().toString() != guid.toString()

        def salted = new SaltedSecureRandom()
        // Two reads return the same object, so secureRandom is created once and then reused.
        assert salted.secureRandom.is(salted.secureRandom)
        byte[] bytes = [1, 2, 3]
        salted.clearBytes(bytes, 7 as byte)
        assert bytes as List == [7, 7, 7]
    }

    @Test
    void mainsPrintTheirResults() {
        // Digest.main prints one hex line for its argument, and createHashString takes the
        // algorithm name as an optional second argument.
        assert Printed.lines { Digest.main('abc') } == ['ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad']
        assert new Digest().createHashString('abc', 'MD5') == '900150983cd24fb0d6963f7d28e17f72'

        def hmac = Printed.lines { Hmac.main('abc') }
        assert hmac[0..1] == ['algorithm:hmacsha256', 'text:abc']
        def mac = Mac.getInstance('HmacSHA256')
        // The printed key line is turned back from hex and used to recompute the HMAC with the JDK
        // Mac, so the check holds whatever random key was chosen.
        mac.init(new SecretKeySpec(ByteContainer.fromHexString(hmac[2] - 'key:').bytes, 'HmacSHA256'))
        assert hmac[3] == 'digest:' + ByteContainer.toHexString(mac.doFinal('abc'.bytes))

        // ByteContainer.main prints three lines: the byte list, its hex form, and the text form it
        // was given.
        assert Printed.lines { ByteContainer.main('AQID') } == ['[1, 2, 3]', '010203', 'AQID']
        assert ByteContainer.fromHexString('0001').bytes as List == [0, 1]
        // Hex pairs above 7f come back as negative signed bytes: ff is -1 and 80 is -128.
        assert ByteContainer.fromHexString('ff80').bytes as List == [-1, -128]
    }
}
