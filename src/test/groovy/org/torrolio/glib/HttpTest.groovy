/*
 * Drives HttpPost against an in-process JDK HttpServer on a loopback port, which records the path,
 * Content-Type and body of each request and answers with the body length wrapped in an echo
 * element. JUnit makes a new instance for each test, so startServer gives every test its own
 * server and stopServer shuts it down, and received holds only the latest request. The retry test
 * stops the server first so that its port refuses connections. The last two tests check HttpParams
 * encoding and XmlResponseBuilder output and use no network.
 */
package org.torrolio.glib

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Test

class HttpTest {
    HttpServer server
    def received = [:]

    @Before
    void startServer() {
        // Port 0 lets the system pick a free port, and the tests read it back from
        // server.address.port when they build the host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        server.createContext('/') { exchange ->
            received.path = exchange.requestURI.path
            received.type = exchange.requestHeaders.getFirst('Content-Type')
            received.body = exchange.requestBody.text
            // Paths ending in 'broken' answer 500 so that the failure callback can be reached;
            // '/broken' still gets the same echo body.
            int status = received.path.endsWith('broken') ? 500 : 200
            // The body '<a>b</a>' has 8 characters, so every reply asserted below is
            // '<echo>8</echo>'.
            byte[] reply = "<echo>${received.body.size()}</echo>".bytes
            exchange.sendResponseHeaders(status, reply.length)
            exchange.responseBody.withStream { it.write(reply) }
        }
        server.start()
    }

    @After
    void stopServer() {
        server.stop(0)
    }

    /**
     * The host has no trailing slash and the uri no leading one, and the URL check in the next
     * test expects getUrl to join them with a single '/'.
     */
    HttpPost post(String uri) {
        def post = new HttpPost(host: "http://localhost:${server.address.port}", uri: uri)
        post.xmlRequest = '<a>b</a>'
        post.configureXmlRequest()
        post
    }

    @Test
    void postSendsXmlAndKeepsTheReply() {
        boolean succeeded = false
        def post = post('svc/xml/AV')
        post.successCallback = { succeeded = true }
        assert post.getUrl().toString() == "http://localhost:${server.address.port}/svc/xml/AV"
        post.run()
        assert received == [path: '/svc/xml/AV', type: 'text/xml', body: '<a>b</a>']
        assert post.responseCode == 200
        assert post.responseText == '<echo>8</echo>'
        assert succeeded && post.connectAttempts == 1
    }

    @Test
    void errorStatusRunsTheFailureCallback() {
        boolean failed = false
        def post = post('broken')
        post.failureCallback = { failed = true }
        post.run()
        assert failed && post.responseCode == 500 && post.responseText == '<echo>8</echo>'
    }

    @Test
    void refusedConnectionIsRetriedThenFails() {
        def port = server.address.port
        server.stop(0)
        boolean failed = false
        // A retry delay of 0 keeps the three tries from sleeping. Because a failure callback is
        // set, run returns after the third failed connect, and responseCode stays null because no
        // reply was ever read.
        def post = new HttpPost(host: "http://localhost:$port", uri: 'x', maxConnectTries: 3,
                retryDelaySeconds: 0, failureCallback: { failed = true })
        post.run()
        assert failed && post.connectAttempts == 3 && post.responseCode == null

        // With no failure callback and default settings, the test expects a single attempt
        // followed by the ConnectException being thrown out of run.
        def unhandled = new HttpPost(host: "http://localhost:$port", uri: 'x')
        try {
            unhandled.run()
            assert false
        } catch (ConnectException expected) {
            assert unhandled.connectAttempts == 1
        }
    }

    @Test
    void paramsEncodeValuesOnly() {
        def params = new HttpParams(a: 1)
        params.add('q', 'a b&c')
        // Only values are URL-encoded: the space becomes '+' and '&' becomes '%26', while the '&'
        // and '=' between pairs stay literal.
        assert params.toString() == 'a=1&q=a+b%26c'
    }

    @Test
    void responseBuilderWritesStatusErrorsWarningsAndBody() {
        // The errors use three forms. 'E1:bad' is split into a code attribute and text, 'a:b:c' is
        // kept whole with an empty code, and a map is written as child elements.
        def builder = new XmlResponseBuilder(name: 'track', status: XmlResponseBuilder.FAILURE,
                errors: ['E1:bad', 'a:b:c', [code: 'E2']], warnings: ['slow'], body: '<raw/>',
                processed: new Date(0), declaration: null)
        def text = builder.createDocument()
        assert text == builder.text
        def xml = new XmlSlurper().parseText(text)
        assert xml.@name == 'track' && xml.@version == '2008.06.12'
        assert xml.@processed == builder.formatDate(new Date(0))
        assert xml.status == 'failure'
        assert xml.error[0].@code == 'E1' && xml.error[0] == 'bad'
        assert xml.error[1] == 'a:b:c' && xml.error[1].@code == ''
        assert xml.error[2].code == 'E2'
        assert xml.warning == 'slow'
        // The body string goes in as markup, so '<raw/>' shows up as one child element and not as
        // escaped text.
        assert xml.raw.size() == 1
    }
}
