/*
 * Hashes strings with a JDK MessageDigest, defaulting to SHA-256 from the SUN provider; shorter
 * overloads fill in defaults and delegate to the three-argument forms.
 */
package org.torrolio.glib.crypto

import java.security.MessageDigest

/**
 * Creates a {@link java.security.MessageDigest} in a Groovy fashion.
 *
 */
public class Digest
{
    static void main(String... args)
    {
        def s = "this is a test string"

        // Only the first argument is hashed; any others are ignored.
        if (args.size() > 0)
            s = args[0]

        def hash = new Digest()
        println hash.createHashString(s)
    }

    def getDigest(algorithm)
    {
        return getDigest(algorithm, "SUN")
    }

    def getDigest()
    {
        return getDigest("SHA-256", "SUN")
    }

    def getDigest(algorithm, provider)
    {
        // getInstance throws if the provider or algorithm is unavailable.
        return MessageDigest.getInstance(algorithm.toString(), provider)
    }

    def createHashString(String str, algorithm)
    {
        return createHashString(str, algorithm, "SUN")
    }

    def createHashString(String str)
    {
        return createHashString(str, "SHA-256", "SUN")
    }

    def createHashString(String str, algorithm, provider)
    {
        def digest = getDigest(algorithm, provider)
        // str.bytes uses the platform default charset, so hashes of non-ASCII text can differ
        // between machines.
        def bc = new ByteContainer(bytes:digest.digest(str.bytes))
        bc.toHexString()
    }
}
