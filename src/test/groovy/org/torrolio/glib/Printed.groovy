/*
 * Swaps System.out for an in-memory stream while the closure runs, puts it back in a finally block
 * even if the closure throws, and returns the captured text as lines.
 */
package org.torrolio.glib

/** Captures what a closure prints to System.out. */
class Printed {
    static List<String> lines(Closure run) {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        System.out = new PrintStream(out)
        try {
            run()
        } finally {
            System.out = saved
        }
        out.toString().readLines()
    }
}
