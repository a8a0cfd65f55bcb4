/*
 * Starts the server script with port '0' through GroovyShell, takes the returned server's port,
 * and sets the ups.host system property to it so the UPS services post there. The server is
 * stopped and the property cleared once, after all tests. The tests check how tracking replies map
 * onto result fields for small-package and freight lookups, how status drives the delivered,
 * picked-up and voided flags, how errors show up, and how address validation reports one, several
 * or no candidates.
 */
package org.torrolio.glib.services

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

/** Runs both UPS services against the stubs/ replacement, started on a free port. */
class UpsServicesTest {
    static server
    static credentials = [license: 'TESTLICENSE', userName: 'glibtester', password: 's3cret']

    @BeforeClass
    static void startReplacement() {
        // The script's return value is the running server; the class relies only on its
        // address.port and stop.
        server = new GroovyShell().run(new File('stubs/UpsServer.groovy'), ['0'] as String[])
        System.setProperty('ups.host', "http://localhost:${server.address.port}")
    }

    @AfterClass
    static void stopReplacement() {
        server.stop(0)
        System.clearProperty('ups.host')
    }

    /**
     * Each call builds a new service, using the valid credentials unless others are passed.
     */
    def track(Map params, Map opts = credentials) {
        new UPSTrackingService(opts).track(params)
    }

    @Test
    void trackSmallPackageByTrackingNumber() {
        def r = track(trackingNumber: '1Z0000000000000002', smallPackage: true)
        assert r.responseStatusCode == 1
        // The reply's main tracking number differs from the one asked for. The requested number
        // comes back in trackingNumberList together with one more.
        assert r.trackingNumber == '1Z0000000000000001'
        assert r.trackingNumberList*.toString() == ['1Z0000000000000002', '1Z0000000000000003']
        // Small-package replies give pieces as a number, while the freight test below expects
        // pieces and weight as strings.
        assert r.pieces == 3 && r.weight == '12.50' && r.shipperNumber == 'A1B2C3'
        assert r.referenceNumber == 'BK1001' && r.scheduledDeliveryDate == '20261215'
        assert r.delivered && r.pickedUp && !r.voided && r.deliveryDate == '20261214'
        // The pickup date is ten days before today, so the expected value is computed when the
        // test runs.
        assert r.pickupDate == (new Date() - 10).format('yyyyMMdd')
    }

    @Test
    void trackShipmentByReferenceNumber() {
        def r = track(bookingNumber: 'BK2001')
        assert r.responseStatusCode == 1
        assert r.referenceNumber == 'BK2001' && r.trackingNumber == 'FR000001'
        assert r.shipperNumber == 'ACME FREIGHT' && r.pieces == '3' && r.weight == '420'
        assert r.scheduledDeliveryDate == '20261216'
        assert r.delivered && r.pickedUp && !r.voided && r.deliveryDate == '20261216'
    }

    @Test
    void trackFlagsFollowTheStatus() {
        // Each entry is a lookup followed by the expected delivered, pickedUp and voided flags.
        // None of these is delivered, so deliveryDate stays null.
        def expected = [
                [[bookingNumber: 'BK1002', smallPackage: true], false, true, false],
                [[bookingNumber: 'BK1003', smallPackage: true], false, false, true],
                [[bookingNumber: 'BK2002'], false, true, false],
                [[bookingNumber: 'BK2003'], false, false, false]]
        expected.each { params, delivered, pickedUp, voided ->
            def r = track(params)
            assert [r.delivered, r.pickedUp, r.voided] == [delivered, pickedUp, voided]
            assert r.deliveryDate == null
        }
    }

    @Test
    void trackErrorsComeBackAsErrorFields() {
        def unknown = track(trackingNumber: '1Z9999')
        // An unknown number gives status 0 with the error fields filled in, and delivered left
        // null rather than false.
        assert unknown.responseStatusCode == 0 && unknown.errorCode == '200'
        assert unknown.errorSeverity == 'Hard' && unknown.delivered == null

        def refused = track([trackingNumber: 'FR000001'], credentials + [password: 'wrong'])
        assert refused.responseStatusCode == 0 && refused.errorCode == '100'
        assert refused.errorDescription == 'Invalid access credentials'
    }

    @Test
    void validateAnExactAddress() {
        def service = new UPSAddressValidationService(credentials)
        def r = service.validate(city: 'Atlanta', state: 'GA', postalCode: '30305')
        assert r == [status: 'Success', quality: '1.0', rank: '1', city: 'ATLANTA', state: 'GA',
                     ziplow: '30301', ziphigh: '30399']
        // validate accepts the postal code under either postalCode or zip, and isValid is true for
        // this single exact match.
        assert service.isValid(city: 'Atlanta', state: 'GA', zip: '30305')
    }

    @Test
    void validateWithSeveralCandidatesOrNone() {
        def service = new UPSAddressValidationService(credentials)
        def several = [city: 'Atlanta', state: 'GA', zip: '99999']
        def r = service.validate(several)
        // With several candidates, each field joins the candidates' values with commas in rank
        // order, and isValid is false.
        assert r.quality == '0.9,0.8' && r.state == 'GA,TX' && r.rank == '1,2'
        assert !service.isValid(several)

        def none = [city: 'Nowhere', state: 'ZZ', zip: '00000']
        // With no candidate, only the status is left in the map.
        assert service.validate(none) == [status: 'Success']
        assert !service.isValid(none)
    }
}
