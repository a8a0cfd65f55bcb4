/*
 * Rolls over non-empty .log files directly under a root directory: run fixes one timestamp,
 * findFiles filters the listing through include, and roll renames each file with that timestamp as
 * suffix, recreates it empty and makes the renamed copy read only.
 */
package org.torrolio.glib.util

import org.torrolio.glib.temporal.DateTimeParser

/**
 * <p>
 * Rolls over the non-empty files accepted by <code>include</code> (files ending in .log) directly under <code>root</code> (default: user.home/logs).
 * A non-empty file e.g. foo.log is renamed to foo.log.${datetime} and recreated empty; <code>datetime</code> defaults to a filename timestamp of the current time.
 * An empty file e.g. bar.log is left alone.
 * </p>
 * <p>A rolled-over file is made read only.
 * </p>
 */
class FileRoller implements Runnable {
	File root
	def files = []
	def datetime
	
	def roll = { File file ->
		if (file.length() > 0) {
			def rolled = new File (file.parentFile, "${file.name}.${datetime}")
			println("${file} -> ${rolled}")
			file.renameTo(rolled)
			file.createNewFile()
			rolled.setReadOnly()
		}
	}

	/**
	 * Rejected files yield null rather than false, which findFiles treats as falsy.
	 */
	def include = { File file -> if (file.file && file.name.endsWith('.log')) return true }
	def findFiles = {
		root ?: (root = new File(System.properties['user.home'], "logs"))
		def filtered = []
		root.listFiles().each{ if (include(it)) filtered << it }
		filtered
	}

	def parseArgs = { args ->
		args.each{ println it }
	}

	void run() {
		// The suffix is fixed once before any file is rolled, so every file in one run shares it.
		datetime ?: (datetime = new DateTimeParser().formatFilenameTimestamp(new Date()))

		findFiles().each(roll)
		
	}

	static void main(String... args) {
		def roller = new FileRoller()
		roller.parseArgs args
		roller.run()
	}

}
