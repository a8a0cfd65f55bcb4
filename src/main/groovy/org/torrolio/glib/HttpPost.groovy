/*
 * Posts a body to a URI resolved against the host and keeps the reply's code and text. A
 * connection that fails is tried again up to maxConnectTries times, retryDelaySeconds apart; the
 * success or failure callback runs once the request is done.
 */
package org.torrolio.glib

class HttpPost extends HttpRequest {

    def uri
    def xmlRequest

    def contentType
    def body

    void configureXmlRequest() {
        contentType = 'text/xml'
        body = xmlRequest
    }

    URL getUrl() {
        getUrl(uri)
    }

    void run() {
        while (true) {
            connectAttempts++
            try {
                HttpURLConnection connection = getUrl().openConnection()
                connection.connectTimeout = connectTimeout
                connection.readTimeout = readTimeout
                connection.requestMethod = 'POST'
                connection.doOutput = true
                if (contentType) connection.setRequestProperty('Content-Type', contentType)
                connection.outputStream.withWriter('UTF-8') { it << body }
                responseCode = connection.responseCode
                def stream = responseCode < 400 ? connection.inputStream : connection.errorStream
                responseText = stream?.getText('UTF-8')
                break
            } catch (IOException e) {
                log.warn("connect attempt ${connectAttempts} failed: ${e.message}")
                if (connectAttempts >= maxConnectTries) {
                    if (!failureCallback) throw e
                    failureCallback.run()
                    return
                }
                sleep(retryDelaySeconds * 1000L)
            }
        }
        def callback = responseCode in 200..299 ? successCallback : failureCallback
        callback?.run()
    }
}
