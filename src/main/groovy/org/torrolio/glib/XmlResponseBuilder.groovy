/*
 * Builds an XML RemoteResponse document as a string, with version, processed timestamp and
 * optional name and request URI as root attributes, and status, error and warning child elements.
 * Callers set the properties first, then call createDocument, which stores the XML in text and
 * returns it.
 */
package org.torrolio.glib

class XmlResponseBuilder {
  static final String SUCCESS = 'success'
  static final String FAILURE = 'failure'
  static final String ERROR   = 'error'

  def version = '2008.06.12'
  
  Date processed = new Date()

  def name
  def requestUri

  String status = ERROR
  def errors = []
  def warnings = []

  def declaration = '<?xml version="1.0" encoding="utf-8"?>\n'

  def body

  // working props
  def text

  def isoDateFormat = new java.text.SimpleDateFormat('yyyy-MM-dd HH:mm:ss.SSS')
  
  def createDocument = {
    def writer = new StringWriter()
    def builder = new groovy.xml.MarkupBuilder(writer)
    if (declaration) writer.write(declaration)

    def att = [version:version, processed:isoDateFormat.format(processed)]
    if (name) att['name'] = name
    if (requestUri) att['requestUri'] = requestUri
    
    builder.RemoteResponse(att) {
      // The bare status call makes the element; this.status reads the class property for its text.
      status(this.status)

      if (errors) {
        errors.each {e ->
          // "code:message" strings become an error element with a code attribute
          if (e instanceof String) {
            // tokenize drops empty tokens, so "E1:bad" gives code E1 and text "bad", while "a:b:c"
            // is written whole.
            def ss = e.tokenize(':')
            if (ss.size() == 2) {
              "error"(code:ss[0], ss[1])
            } else {
              "error"(e)
            }
          } else if (e instanceof Map) {
            "error" {
              e.each {k, v -> "$k"(v)}
            }
          }
        }
      }

      if (warnings) {
        warnings.each {"warning"(it)}
      }

      if (body) {
        writer.write('\n')
        // The body is written raw, unescaped, before the closing RemoteResponse tag.
        writer.write(body)
      }
    }
    
    text = writer.toString()
  }

  def formatDate = {dt -> isoDateFormat.format(dt)}
}
