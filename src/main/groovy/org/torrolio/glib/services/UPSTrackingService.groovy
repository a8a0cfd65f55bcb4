/*
 * Builds UPS tracking XML requests, posts them, and turns the XML reply into a flat map of
 * shipment fields. track drives the flow: it joins the access request from UPSAccessService with
 * the track request from createSmallPackageRequest, each preceded by an XML declaration. It sends
 * that text through postRequest and reads status, dates, pieces and delivered, picked-up and
 * voided flags from the parsed reply. postRequest keeps the last request and response text in
 * xmlRequest and xmlResponse, so an instance holds state from its latest call.
 */
package org.torrolio.glib.services

import groovy.xml.MarkupBuilder
import java.text.SimpleDateFormat
import org.apache.commons.logging.LogFactory
import org.torrolio.glib.HttpPost

class UPSTrackingService {

  static final def log = LogFactory.getLog("org.torrolio.glib.services.UPSTrackingService")
  static String xmlDeclaration = '<?xml version="1.0" ?>'

  UPSAccessService access
  SimpleDateFormat dtformat = new SimpleDateFormat("yyyyMMdd")
  String xmlRequest
  String xmlResponse
    
  /**
   * opts must supply license, userName and password, which are copied onto a new UPSAccessService
   * that every later track call uses.
   */
  UPSTrackingService(opts) {
      log.debug(opts.userName)
    this.access = new UPSAccessService()
    this.access.license = opts.license
    this.access.userName = opts.userName
    this.access.password = opts.password
    log.debug(this.access)
  }

  def createSmallPackageRequest(bookingNumber, shipperNumber, trackingNumber) {
    def writer = new StringWriter()
    def xml = new MarkupBuilder(writer)
    // Groovy subtracts whole days from a Date, so the search window runs from 90 days ago to 2
    // days ago; it is only sent when no tracking number is given.
    def beginDate = new Date()-90
    def endDate = new Date()-2
    xml.TrackRequest {
      Request {
        TransactionReference {
          CustomerContext {
            InternalKey(bookingNumber) 
          }
          XpciVersion('1.0')
        }
        RequestAction('Track')
        RequestOption(0)
      }
      // A tracking number looks up one shipment directly; without one, the booking number is sent
      // as a reference value and bounded by the pickup date range.
      if (trackingNumber) {
        TrackingNumber(trackingNumber)
      } else {
        ReferenceNumber {
          Value(bookingNumber)
        }
        PickupDateRange {
          BeginDate(dtformat.format(beginDate))
          EndDate(dtformat.format(endDate))
        }
      }
      ShipmentType {
        Code('02')
      }
      // ShipperNumber is left out entirely when the argument is null or empty.
      if (shipperNumber) {
        ShipperNumber(shipperNumber)
      }
      IncludeFreight('01')
    }
    log.debug(writer)
    return writer.toString()
  }

  def postRequest(xml) {
    xmlRequest = xml
    def post = new HttpPost(
      host: System.getProperty('ups.host', 'https://onlinetools.ups.com'),
      uri: 'ups.app/xml/Track' 
    )
    post.xmlRequest = xml
    post.configureXmlRequest()
    log.debug(post.getUrl())
    post.run()
    log.debug(post.responseText)
    xmlResponse = post.responseText
    return new XmlSlurper().parseText(post.responseText)
  }

  def track(params) {
    log.debug(params)
    def bookingNumber = params.bookingNumber
    def trackingNumber = params.trackingNumber
    def shipperNumber = params.shipperNumber
    def smallPackage = params.smallPackage
    def doc = []
    doc << xmlDeclaration
    doc << this.access.createRequest()
    doc << xmlDeclaration
    def results = [:]
    doc << createSmallPackageRequest(bookingNumber, shipperNumber, trackingNumber)
    // The access document comes first and the track document second, joined by a newline into one
    // request body.
    def xml = doc.join("\n")
    log.debug(xml)
    def response = postRequest(xml)
    results.responseStatusCode = response.Response.ResponseStatusCode
    results.responseStatusDescription = response.Response.ResponseStatusDescription
    //Response.ResponseStatusCode 1 -> got track
    if (results.responseStatusCode == 1) {
      // Shipment fields are read only on a success status; smallPackage picks between the
      // per-package layout and the single-shipment layout of the reply.
      results.weight = response.Shipment?.ShipmentWeight?.Weight?.toString()
      results.pickupDate = response.Shipment?.PickupDate?.toString()
      if (smallPackage) {
        results.referenceNumber = response.Shipment.ReferenceNumber.Value[0]
        results.shipperNumber = response.Shipment.Shipper?.ShipperNumber?.toString()
        results.scheduledDeliveryDate = response.Shipment?.ScheduledDeliveryDate
        results.pieces = response.Shipment?.Package?.size()
        results.trackingNumberList = []
        def p

        // The first package supplies the tracking number and status, and later packages only add
        // tracking numbers; with 3 packages, trackingNumber comes from package 0 and
        // trackingNumberList holds 2 entries.
        for (def i = 0; i < results.pieces; i++) {
          p = response.Shipment?.Package[i]
          if (i == 0) {
            results.trackingNumber = p.TrackingNumber
            results.shipmentStatusCode = p.Activity?.Status?.StatusType?.Code
            results.shipmentStatusDescription = p.Activity?.Status?.StatusType?.Description
            if (results.shipmentStatusCode == 'D') {
              results.deliveryDate = p.Activity?.Date?.toString()
            }
          } else {
              results.trackingNumberList << p.TrackingNumber
          }
        }
        results.delivered = results.shipmentStatusCode == 'D'
        // Status 'D' counts as both delivered and picked up, and 'I' counts as picked up only.
        results.pickedUp = results.delivered || results.shipmentStatusCode == 'I'
      }
      else {
        results.referenceNumber = bookingNumber
        results.shipperNumber = response.Shipment.BillToName
        results.scheduledDeliveryDate = response.Shipment.EstimatedDeliveryDetails?.Date?.toString()
        results.pieces = response.Shipment.NumberOfPieces?.toString()
        results.trackingNumber = response.Shipment.InquiryNumber?.Value?.toString()
        results.shipmentStatusCode = response.Shipment.CurrentStatus?.Code
        results.shipmentStatusDescription = response.Shipment.CurrentStatus?.Description
        // Code '011' counts as delivered and '002' as picked up, and only '011' also fills
        // deliveryDate.
        results.delivered = results.shipmentStatusCode == '011'
        results.pickedUp = results.delivered || results.shipmentStatusCode == '002'
        //if delivered set delivery date
        if (results.shipmentStatusCode == '011') {
          results.deliveryDate = response.Shipment.Activity?.Date?.toString()
        }
      }
      // A shipment is checked for voiding only if neither flag is set; a missing description
      // leaves voided null instead of false.
      if (results.delivered || results.pickedUp) {
        results.voided = false
      } else {
        //if not delivered and not picked up once got last status description check if voided
        results.voided = results.shipmentStatusDescription?.toString()?.toUpperCase()?.contains('VOIDED')
      }
    } else {
      // On a non-success status, only the error severity, code and description are added to the
      // status fields.
      results.errorSeverity = response.Response.Error?.ErrorSeverity
      results.errorCode = response.Response.Error?.ErrorCode
      results.errorDescription = response.Response.Error?.ErrorDescription 
    }
    log.debug(results)
    return results
  }
}
