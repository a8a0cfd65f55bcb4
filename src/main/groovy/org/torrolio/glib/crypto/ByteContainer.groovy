/*
 * Holds a byte array and converts it between Base64 and lowercase hex text: the static factories
 * make an empty instance and fill it by parsing, and the instance methods render the current
 * bytes.
 */
package org.torrolio.glib.crypto

class ByteContainer {
    private static String digits = "0123456789abcdef"
    byte[] bytes

    public ByteContainer() {
    }

    public static ByteContainer fromBase64(String b64) {
        def bc = new ByteContainer()
        bc.parseBase64(b64)
        return bc
    }

    public static ByteContainer fromHexString(String hex) {
        def bc = new ByteContainer()
        bc.parseHexString(hex)
        return bc
    }

    public static String toHexString(byte... data) {
        def sb = new StringBuilder()
        for (def i = 0; i < data?.length; i++) {
            // Masking makes the signed byte 0 to 255, so -1 prints as "ff".
            int v = data[i] & 0xFF
            sb.append(digits.charAt(v >> 4))
            sb.append(digits.charAt(v & 0x0F))
        }
        return sb.toString()
    }

    public String toHexString() {
        return toHexString(bytes)
    }

    public String toBase64() {
        return bytes?.encodeBase64()
    }

    public byte[] parseBase64(String b64) {
        bytes = b64.decodeBase64()
    }

    byte[] parseHexString(String s) {
        // The byte count comes from the text length, not the value, so "0001" still yields two
        // bytes.
        int n = s.length() / 2
        bytes = new byte[n]
        def bi = new BigInteger(s,16).toByteArray()
        // right-align the big-endian value in n bytes, dropping a leading sign byte
        int i = bi.length - n
        // For "0001", bi is [1] and i is -1, so the byte lands at offset 1 and the leading zero
        // survives.
        if (i < 0)
            System.arraycopy(bi, 0, bytes, -i, bi.length)
        else
            System.arraycopy(bi, i, bytes, 0, n)
        return bytes
    }

    String toString() {
        return toHexString(bytes)
    }

    static void main(String... args) {
        def container = new ByteContainer()
        // Each argument overwrites the bytes of the one shared container.
        args.each { s ->
            container.parseBase64(s)
            println container.bytes
            println container.toHexString()
            println container.toBase64()
        }
    }

}
