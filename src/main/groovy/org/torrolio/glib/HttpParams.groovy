/*
 * Collects name-value pairs in a map and renders them as a query string of ampersand-joined pairs
 * with URL-encoded values.
 */
package org.torrolio.glib

class HttpParams {
    Map params
    HttpParams(Map params = [:]){
        this.params = params
    }

    void add(String name, def value) {
        params.put(name, value)
    }

    String toString() {
        def list = []
        // Only the values are encoded; keys are written as they are.
        params.each {key ,val->
            list << "$key=${URLEncoder.encode(val.toString())}"
        }
        list.join('&')
    }
}
