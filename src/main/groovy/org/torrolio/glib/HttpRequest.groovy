/*
 * Abstract runnable base for an HTTP request that holds the host, retry counts, callbacks,
 * timeouts and response fields, and resolves request URLs against the host.
 */
package org.torrolio.glib

import org.apache.commons.logging.LogFactory

abstract class HttpRequest implements Runnable {
	def static final log = LogFactory.getLog("org.torrolio.glib.HttpRequest")

    Runnable successCallback
    Runnable failureCallback

    // Request properties
    def host
    int maxConnectTries
    int connectAttempts
    int retryDelaySeconds

    // Response properties
    def responseCode
    def responseText

    def connectTimeout = 120000
    def readTimeout = 120000

    URL getUrl(def uri) {
        def url = new URL(new URL(host), uri)
        log.debug(url)
        url
    }

}
