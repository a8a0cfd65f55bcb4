/*
 * Runs RsaKeyPool.getInstance().initPool() on its own thread, so whoever starts this thread does
 * not wait for it.
 */
package org.torrolio.glib.crypto

class KeyPoolThread extends Thread {

    @Override
    public void run() {
        def pool = RsaKeyPool.getInstance()
        pool.initPool()
    }

}
