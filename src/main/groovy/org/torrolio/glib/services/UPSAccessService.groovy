/*
 * Builds the UPS AccessRequest XML with license number, user ID and password, and returns it as a
 * string; set all three properties before calling createRequest.
 */
package org.torrolio.glib.services

import groovy.xml.MarkupBuilder

import org.apache.commons.logging.LogFactory

class UPSAccessService {
    static final def log = LogFactory.getLog("org.torrolio.glib.services.UPSAccessService")

    String license
    String userName
    String password

    def createRequest() {
        def writer = new StringWriter()
        def xml = new MarkupBuilder(writer)
        // MarkupBuilder escapes the credential text, so special characters still give valid XML.
        xml.AccessRequest {
            AccessLicenseNumber(license)
            UserId(userName)
            Password(password)
        }
        // the request holds the password, so its content stays out of the log
        log.debug("UPS access request created")
        return writer.toString()
    }
}
