/*
 * Stand-in for the UPS XML web services, for runs and tests on this machine; it is no part of the
 * library. It serves POST ups.app/xml/AV and ups.app/xml/Track on localhost and computes each
 * reply from the request and the data file ups-data.xml beside it.
 *
 * Start: java -cp 'target/classes:target/lib/*' groovy.ui.GroovyMain stubs/UpsServer.groovy PORT [DATA]
 * Port 0 takes a free port. The script prints the port and returns the running HttpServer.
 */
import com.sun.net.httpserver.HttpServer
import groovy.xml.MarkupBuilder

// Reads the account, place and shipment records from the data file once, then answers each POST in
// the same way. It splits the body into an access document and a request document, checks the
// access credentials against the account attributes, and passes the request to the handler that
// the path selects. The handlers look up records in the data and write the reply with
// MarkupBuilder. A wrong credential gives a Failure reply with code 100, an unknown shipment gives
// code 200, and an unreadable body gives code 300. Pickup dates are counted back from today, so
// which shipment a date-range search finds depends on the day of the run.
int port = args ? Integer.parseInt(args[0]) : 0
def data = new XmlSlurper().parse(args.length > 1 ? new File(args[1]) : new File('stubs/ups-data.xml'))
def account = data.account

// The body holds several documents, each after its own declaration.
def parseDocuments = { String body ->
	body.split(/(?=<\?xml)/).findAll { it.trim() }.collect { new XmlSlurper().parseText(it.trim()) }
}

def reply = { String root, Closure content ->
	def writer = new StringWriter()
	writer << '<?xml version="1.0" ?>\n'
	new MarkupBuilder(writer)."$root"(content)
	writer.toString()
}

def failure = { String root, String code, String description ->
	reply(root) {
		Response {
			ResponseStatusCode(0)
			ResponseStatusDescription('Failure')
			Error {
				ErrorSeverity('Hard')
				ErrorCode(code)
				ErrorDescription(description)
			}
		}
	}
}

def authorized = { access ->
	access.AccessLicenseNumber.text() == account.@license.text() &&
		access.UserId.text() == account.@userId.text() &&
		access.Password.text() == account.@password.text()
}

def validate = { request ->
	def city = request.Address.City.text().trim().toUpperCase()
	def state = request.Address.StateProvinceCode.text().trim().toUpperCase()
	def zip = request.Address.PostalCode.text().trim()
	def candidates = data.place.collect { place ->
		def low = place.@zipLow.text(), high = place.@zipHigh.text()
		def matches = [place.@city.text() == city, place.@state.text() == state,
				zip.size() == low.size() && zip >= low && zip <= high]
		[place: place, matches: matches.count(true)]
	}.findAll { it.matches > 0 && (it.place.@city.text() == city || it.matches > 1) }
	// an exact match settles the address; otherwise every partial candidate is offered
	def exact = candidates.findAll { it.matches == 3 }
	if (exact) candidates = exact
	candidates = candidates.sort { -it.matches }
	reply('AddressValidationResponse') {
		Response {
			ResponseStatusCode(1)
			ResponseStatusDescription('Success')
		}
		candidates.eachWithIndex { candidate, i ->
			def place = candidate.place
			AddressValidationResult {
				Rank(i + 1)
				Quality(String.format(Locale.ROOT, '%.1f', 1.0 - 0.1 * (3 - candidate.matches)))
				Address {
					City(place.@city.text())
					StateProvinceCode(place.@state.text())
				}
				PostalCodeLowEnd(place.@zipLow.text())
				PostalCodeHighEnd(place.@zipHigh.text())
			}
		}
	}
}

def pickupDate = { shipment ->
	(new Date() - Integer.parseInt(shipment.@pickupDaysAgo.text())).format('yyyyMMdd')
}

def track = { request ->
	def number = request.TrackingNumber.text()
	def shipment = data.shipment.find { s ->
		if (number) return s.package.any { it.@trackingNumber.text() == number } || s.@inquiryNumber.text() == number
		def pickup = pickupDate(s)
		s.@reference.text() == request.ReferenceNumber.Value.text() &&
			pickup >= request.PickupDateRange.BeginDate.text() && pickup <= request.PickupDateRange.EndDate.text()
	}
	if (!shipment) return failure('TrackResponse', '200', 'No shipment found for the request')
	reply('TrackResponse') {
		Response {
			TransactionReference {
				CustomerContext(request.Request.TransactionReference.CustomerContext.text())
			}
			ResponseStatusCode(1)
			ResponseStatusDescription('Success')
		}
		Shipment {
			ShipmentWeight { Weight(shipment.@weight.text()) }
			PickupDate(pickupDate(shipment))
			if (shipment.@layout.text() == 'smallPackage') {
				Shipper { ShipperNumber(shipment.@shipperNumber.text()) }
				ReferenceNumber { Value(shipment.@reference.text()) }
				ScheduledDeliveryDate(shipment.@scheduledDeliveryDate.text())
				shipment.package.each { p ->
					Package {
						TrackingNumber(p.@trackingNumber.text())
						Activity {
							Status {
								StatusType {
									Code(p.@status.text())
									Description(p.@description.text())
								}
							}
							Date(p.@date.text())
						}
					}
				}
			} else {
				BillToName(shipment.@billToName.text())
				EstimatedDeliveryDetails { Date(shipment.@estimatedDeliveryDate.text()) }
				NumberOfPieces(shipment.@pieces.text())
				InquiryNumber { Value(shipment.@inquiryNumber.text()) }
				CurrentStatus {
					Code(shipment.@statusCode.text())
					Description(shipment.@statusDescription.text())
				}
				Activity { Date(shipment.@date.text()) }
			}
		}
	}
}

def services = ['/ups.app/xml/AV': ['AddressValidationResponse', validate],
		'/ups.app/xml/Track': ['TrackResponse', track]]

def server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
server.createContext('/') { exchange ->
	def service = services[exchange.requestURI.path]
	int status = 200
	String text
	if (!service) {
		status = 404
		text = 'not found'
	} else if (exchange.requestMethod != 'POST') {
		status = 405
		text = 'POST only'
	} else {
		def (root, handler) = service
		try {
			def (access, request) = parseDocuments(exchange.requestBody.getText('UTF-8'))
			text = authorized(access) ? handler(request) : failure(root, '100', 'Invalid access credentials')
		} catch (Exception e) {
			text = failure(root, '300', "Request could not be read: ${e.message}")
		}
	}
	byte[] bytes = text.getBytes('UTF-8')
	exchange.responseHeaders.add('Content-Type', 'text/xml; charset=utf-8')
	exchange.sendResponseHeaders(status, bytes.length)
	exchange.responseBody.withStream { it.write(bytes) }
}
server.start()
println "UPS replacement listening on http://localhost:${server.address.port}/"
server
