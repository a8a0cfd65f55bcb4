/*
 * Tracks one current file as it moves between named subfolders of an exchange directory in the
 * user's home, and lists or fetches files from those subfolders. Callers set the current file with
 * createStagingFile, then call the moveTo methods, each of which renames it into a folder and
 * repoints the field, or throws IOException and leaves the field as it was.
 */
package org.torrolio.glib.util

class Exchange {

	//--------------------------------------------------------------------------
	// Constants

	static final String ERRORS    = 'errors'
	static final String PROCESSED = 'processed'
	static final String RECEIVED  = 'received'
	static final String SENT      = 'sent'
	static final String SPOOLED   = 'spooled'
	static final String STAGING   = 'staging'
	static final String TEMPLATES = 'templates'

	//--------------------------------------------------------------------------
	// Fields

	File root = new File( System.properties['user.home'] + '/exchange/web' )

	/**
	 * Folder name to File cache, filled lazily by move.
	 */
	def folders = [:]

	/**
	 * Null until createStagingFile runs, so move and setReadOnly need it set first.
	 */
	File file

	//--------------------------------------------------------------------------
	// Methods

	def createStagingFile = { filename ->
		file = new File( "${root.absolutePath}/${STAGING}", filename )
	}

	def moveToErrors()    { move( ERRORS )    }
	def moveToProcessed() { move( PROCESSED ) }
	def moveToReceived()  { move( RECEIVED )  }
	def moveToSent()      { move( SENT )      }
	def moveToSpooled()   { move( SPOOLED )   }
	def moveToStaging()   { move( STAGING )   }

	def setReadOnly()     { file.setReadOnly() }

	def move( target ) {
		def dir = folders[target]

		if ( !dir ) {
			dir = new File( "${root.absolutePath}/${target}" )
			folders[target] = dir
		}

		def dest = new File( dir, file.name )

		// Skips renaming when already there, e.g. moveToStaging straight after createStagingFile.
		if ( dest.absolutePath != file.absolutePath ) {
			if ( !file.renameTo( dest ) ) throw new IOException( "could not move ${file} to ${dest}" )
			file = dest
		}

		null
	}

	def listSpooledFiles  ( prefix, suffix = ".xml" ) { listFiles( SPOOLED,  prefix, suffix ) }
	def listReceivedFiles ( prefix, suffix = ".xml" ) { listFiles( RECEIVED, prefix, suffix ) }

	def getTemplateFile( filename ) {
		def file = new File( "${root.absolutePath}/${TEMPLATES}", filename )
		// Groovy asserts always run, so a missing template throws AssertionError.
		assert file.exists()
		file
	}

	def listFiles ( folder, prefix, suffix ) {
		def dir  = new File( root, folder )
		def list = []

		dir.eachFile {
			// With prefix 'order' and the default suffix, 'order1.xml' is kept and 'order1.txt' is
			// not.
			if ( it.name.startsWith( prefix ) && it.name.endsWith( suffix ) ) {
				list << it
			}
		}
		list
	}

	//--------------------------------------------------------------------------

}
