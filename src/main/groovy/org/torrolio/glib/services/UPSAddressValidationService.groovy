/*
 * Checks a city, state and postal code against the UPS address validation XML service. The
 * constructor keeps account credentials in a UPSAccessService. validate puts that service's access
 * XML together with an address request built by createRequest, posts the body through HttpPost and
 * flattens the parsed reply into a map of strings. isValid reduces that map to true or false using
 * the quality value.
 */
package org.torrolio.glib.services

import org.apache.commons.logging.LogFactory
import groovy.xml.MarkupBuilder
import org.torrolio.glib.HttpPost

class UPSAddressValidationService {
	static final def log = LogFactory.getLog('org.torrolio.glib.services.UPSAddressValidationService')

	static String xmlDeclaration = '<?xml version="1.0" ?>'

	UPSAccessService access

	UPSAddressValidationService(def map) {
		access = new UPSAccessService()
		access.license = map.license
		access.userName = map.userName
		access.password = map.password

		log.debug(access)
	}

	/**
	 * Returns the address request XML with no declaration; validate adds one in front.
	 */
	def createRequest(def city, def state, def zip) {
		def writer = new StringWriter()
		def xml = new MarkupBuilder(writer)
		xml.AddressValidationRequest {
			Request {
				RequestAction('AV')
			}
			Address {
				City(city)
				StateProvinceCode(state)
				PostalCode(zip)
			}
		}

		log.debug(writer)

		return writer.toString()
	}

	def postRequest(def xml) {
		def post = new HttpPost(host:System.getProperty('ups.host', 'https://onlinetools.ups.com'), uri:'ups.app/xml/AV')
		post.xmlRequest = xml
		
		post.configureXmlRequest()
		log.debug(post.getUrl())
		post.run()

		log.debug(post.responseText)

		return new XmlSlurper().parseText(post.responseText)
	}

	def validate(def params) {
		log.debug(params)

		def city = params.city
		def state = params.state
		def zip = params.zip

		// A missing or empty zip falls back to params.postalCode, so callers may pass either key.
		if(!zip) {
			zip = params.postalCode
		}
		
		// Two documents, each after its own declaration, with the access request first, are sent
		// as one newline-joined body.
		def doc = [xmlDeclaration,
			access.createRequest(),
			xmlDeclaration,
			createRequest(city, state, zip)]
		def xml = doc.join('\n')
		log.debug(xml)

		def response = postRequest(xml)

		def results = [:]
		results.status = response.Response.ResponseStatusDescription

		if(response.AddressValidationResult?.size() > 0) {
			def rs = [:]
			rs.quality = []
			rs.rank = []
			rs.city = []
			rs.state = []
			rs.ziplow = []
			rs.ziphigh = []

			// Each list gets one entry per result, so the same position in every joined string
			// describes the same candidate.
			response.AddressValidationResult?.each { result ->
				rs.quality << result.Quality
				rs.rank << result.Rank
				rs.city << result.Address?.City
				rs.state << result.Address?.StateProvinceCode
				rs.ziplow << result.PostalCodeLowEnd
				rs.ziphigh << result.PostalCodeHighEnd
			}

			results.quality = rs.quality.join(',')
			results.rank = rs.rank.join(',')
			results.city = rs.city.join(',')
			results.state = rs.state.join(',')
			results.ziplow = rs.ziplow.join(',')
			results.ziphigh = rs.ziphigh.join(',')
		}

		log.debug (results)

		return results
	}

	boolean isValid(def params) {
		def results = validate(params)

		// Only a single result of quality 1.0 passes: two candidates give something like
		// '1.0,0.9', and no results leave quality null, so both are false.
		return results.quality == '1.0'
	}
}
