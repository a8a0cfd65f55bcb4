/*
 * Keeps a pool of RSA key pairs as text lines in a file under the user's .ssh folder. main reads
 * existing lines, generates pairs until the pool holds minKeys, then overwrites the file with the
 * whole pool, so reading first keeps earlier keys.
 */
package org.torrolio.glib.crypto

class RsaKeyStore {

	def minKeys = 10

	def path = new File(System.properties['user.home'],"/.ssh")

	def filename = "raw-keypair.store"

	def keypairs = []

	boolean verbose = false

	def createKeys = {
		def rsa = null 
		while(keypairs.size() < minKeys) {
			if (!rsa) rsa = Rsa.instance 
			log 'create:'
			def pair = rsa.generateKeyPair()
			log "${pair.public}" 
			keypairs << rsa.keysToHexString()
		}
	}

	def writeKeys = {
		def file = new File(path,filename)
		file.write(keypairs.join("\n"))
		log "${keypairs.size()} keypairs written to ${file.absolutePath}..."
	}

	def readKeys = {
		def file = new File(path,filename)
		log "read keys from ${file.absolutePath}"
		def count = 0
		if(file.exists()) file.eachLine() { line -> 
			if(line.contains(':')) keypairs << line
			// Counts every line read, including those skipped for lacking a colon.
			count++
		}
		log "${count} keypairs read, total keypairs: ${keypairs.size()}..."
		return keypairs
	}

	def log(obj) {
		
		if(verbose) println( obj)
	}

	static void main(String... args) {

		def store = new RsaKeyStore(verbose: true, minKeys: 80)

		store.readKeys()		
		store.createKeys()
		store.writeKeys()

	}
}
