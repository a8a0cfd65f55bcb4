/*
 * A short tour of the library as a caller uses it: an AES round trip, a SHA-256 digest, and a UPS
 * track against the server that the ups.host setting names (the stubs/ replacement, see README).
 */
import org.torrolio.glib.crypto.Crypto
import org.torrolio.glib.crypto.Digest
import org.torrolio.glib.services.UPSTrackingService

def aes = Crypto.getAes()
byte[] key = 'example key'.bytes
byte[] secret = aes.encrypt('hello, glib', key)
println "AES round trip: ${aes.decryptToString(secret, key)}"
println "SHA-256: ${new Digest().createHashString('hello, glib')}"

def tracking = new UPSTrackingService(license: 'TESTLICENSE', userName: 'glibtester', password: 's3cret')
def shipment = tracking.track(trackingNumber: '1Z0000000000000001', smallPackage: true)
println "Track ${shipment.trackingNumber}: ${shipment.shipmentStatusDescription}, delivered: ${shipment.delivered}"
