/*
 * Wraps a UUID, random by default, and converts it to and from text.
 */
package org.torrolio.glib.crypto

//Simple Class to encapsulate UUID's
class Guid {

    def uuid = UUID.randomUUID()

    static Guid fromString( String s ) {
        // Map constructor first generates a random UUID, then overwrites it with the parsed one.
        new Guid(uuid: UUID.fromString(s))
    }

    String toString() {
        uuid.toString()
    }
}
