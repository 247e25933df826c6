/*
 * Tests the AuthN service end to end. The Axis2 repository named by the axis2.repository system
 * property is copied into a temporary directory, so the tests can rewrite its users file. One
 * SimpleHTTPServer on a free port then serves it for all the tests. Requests go through the client
 * library, or, for malformed cases, through a hand-built SOAP 1.2 envelope. Responses are checked
 * as text for exception report codes, ticket contents or user lists. All tests share the server
 * and its users file, so a test that adds a user removes that user again.
 */
package org.n52.security.service.authn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.apache.rahas.Token;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.authentication.CredentialFactory;
import org.n52.security.common.util.StringUtils;
import org.n52.security.service.authn.client.AuthNClientException;
import org.n52.security.service.authn.client.AuthNConnector;
import org.n52.security.service.authn.client.AuthNRequestCreator;

/**
 * The jobs of the AuthN service, hosted in Axis2 with a copy of the shipped
 * repository and called through the client library.
 */
public class AuthNServiceTest {

    private static final String PASSWORD_METHOD = CredentialFactory.PASSWORD_METHOD;

    private static SimpleHTTPServer sServer;
    private static Path sRepository;
    private static String sUrl;

    @BeforeClass
    public static void startService() throws Exception {
        Path shipped = Paths.get(System.getProperty("axis2.repository"));
        sRepository = Files.createTempDirectory("authn-repository");
        try (Stream<Path> paths = Files.walk(shipped)) {
            // walk yields the root first and parents before their children, so each directory is
            // created before its files are copied into it. REPLACE_EXISTING covers the temporary
            // root, which already exists and is empty.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, sRepository.resolve(shipped.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        int port;
        // Port 0 makes the system pick a free port; the socket is closed so that the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        sServer = new SimpleHTTPServer(ConfigurationContextFactory.createConfigurationContextFromFileSystem(sRepository.toString(), null), port);
        sServer.start();
        // stsUrl derives the STS address from this URL.
        sUrl = "http://127.0.0.1:" + port + "/axis2/services/AuthN";
    }

    @AfterClass
    public static void stopService() {
        sServer.stop();
    }

    @Test
    public void getCapabilitiesReturnsTheCapabilitiesDocument() throws Exception {
        // Only REQUEST is sent, with no method or credentials.
        String caps = authenticate("GetCapabilities", null, null);
        assertTrue(caps, caps.contains("Capabilities"));
        assertTrue(caps, caps.contains("name=\"GetSAMLResponse\""));
        assertTrue(caps, caps.contains(PASSWORD_METHOD));
    }

    @Test
    public void getSamlResponseIssuesATicketForTheRightPasswordOnly() throws Exception {
        String ticket = getTicket("admin", "admin");
        // Decoding the ticket text gives the assertion XML that the service built.
        String assertion = StringUtils.decodeBase64(ticket);
        assertTrue(assertion, assertion.contains("MinorVersion=\"1\""));
        assertTrue(assertion, assertion.contains(">admin</saml:NameIdentifier>"));
        assertTrue(assertion, assertion.contains(PASSWORD_METHOD));

        // A wrong password still returns a body element, but its text is an exception report
        // instead of a ticket.
        assertReport("AuthenticationFailed", getTicket("admin", "wrong"));
    }

    @Test
    public void malformedAuthenticateRequestsGetExceptionReports() throws Exception {
        // A request with no REQUEST element is reported as InvalidFormat.
        assertReport("InvalidFormat", authenticate(null, null, null));
        String unknown = authenticate("GetNothing", null, null);
        assertReport("InvalidFormat", unknown);
        // The report echoes the rejected REQUEST element, and its tags appear escaped in the text.
        assertTrue(unknown, unknown.contains("&lt;REQUEST&gt;GetNothing&lt;/REQUEST&gt;"));
        // Well-formed credentials with an unknown method give InvalidParameterValue. With the
        // known method, badly formed credentials give InvalidFormat instead.
        assertReport("InvalidParameterValue", authenticate("GetSAMLResponse", "urn:unknown", StringUtils.encodeBase64("admin") + "," + StringUtils.encodeBase64("admin")));
        // The credentials must be two Base64 parts joined by a comma: unencoded parts fail here,
        // and a single part fails below.
        assertReport("InvalidFormat", authenticate("GetSAMLResponse", PASSWORD_METHOD, "admin,admin"));
        assertReport("InvalidFormat", authenticate("GetSAMLResponse", PASSWORD_METHOD, StringUtils.encodeBase64("admin")));
    }

    @Test
    public void registeredUsersGetTicketsUntilRemoved() throws Exception {
        SOAPEnvelope registered = AuthNConnector.registerNewUser("admin", "admin", "bob", "secret", sUrl);
        assertEquals("[bob]", texts(registered, "REGISTERED").toString());
        // The registration must reach the copied users file on disk, not only the map in memory.
        assertTrue(new String(Files.readAllBytes(sRepository.resolve("services/AuthN/users.properties"))).contains("bob=secret"));
        assertTrue(texts(new AuthNConnector().getAllUsers("admin", "admin", sUrl), "USER").contains("bob"));
        // Bob's ticket is fetched and decoded, with no checks on its content.
        StringUtils.decodeBase64(getTicket("bob", "secret"));

        SOAPEnvelope removed = AuthNConnector.removeUser("admin", "admin", "bob", sUrl);
        assertEquals("[bob]", texts(removed, "REMOVED").toString());
        assertFalse(texts(new AuthNConnector().getAllUsers("admin", "admin", sUrl), "USER").contains("bob"));
        // After removal, the same credentials are refused.
        assertReport("AuthenticationFailed", getTicket("bob", "secret"));
    }

    @Test
    public void registrationIsRefusedWithoutTheAdminsCredentials() throws Exception {
        // A wrong admin password, a caller other than the admin, and an empty password are all
        // refused as not authorized.
        assertRefused(() -> AuthNConnector.registerNewUser("admin", "wrong", "eve", "pw", sUrl), "Not authorized");
        assertRefused(() -> AuthNConnector.removeUser("nobody", "admin", "admin", sUrl), "Not authorized");
        assertRefused(() -> new AuthNConnector().getAllUsers("admin", "", sUrl), "Not authorized");
        // Registering the existing admin name hits the duplicate check.
        assertRefused(() -> AuthNConnector.registerNewUser("admin", "admin", "admin", "pw", sUrl), "exists already");
        assertRefused(() -> AuthNConnector.removeUser("admin", "admin", "nobody", sUrl), "No user nobody");
    }

    @Test
    public void tokenServiceIssuesSamlTokensToRegisteredUsersOnly() throws Exception {
        AuthNConnector.registerNewUser("admin", "admin", "carol", "pw", sUrl);
        // The STS is a separate service in the same repository, reached with the same user
        // credentials.
        Token token = AuthNConnector.getSamlTicket("carol", "pw", stsUrl());
        String saml = token.getToken().toString();
        assertTrue(saml, saml.contains("NameIdentifier") && saml.contains(">carol<"));

        AuthNConnector.removeUser("admin", "admin", "carol", sUrl);
        // For a removed user, the STS call yields null instead of throwing.
        assertNull(AuthNConnector.getSamlTicket("carol", "pw", stsUrl()));
    }

    private static String stsUrl() {
        // Swaps the service name at the end of the URL, so .../services/AuthN becomes
        // .../services/STS.
        return sUrl.replace("/AuthN", "/STS");
    }

    /**
     * Lets a lambda that throws checked exceptions be passed to assertRefused.
     */
    private interface Call {
        Object run() throws Exception;
    }

    private static void assertRefused(final Call call, final String reason) throws Exception {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not catch, so a call that
            // succeeds fails the test.
            fail("not refused: " + reason);
        } catch (AuthNClientException e) {
            // The refusal must arrive as AuthNClientException, and its message must contain the
            // reason.
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    private static void assertReport(final String code, final String response) {
        assertTrue(response, response.contains("ExceptionReport"));
        // Matches the code attribute as serialized with double quotes.
        assertTrue(response, response.contains("exceptionCode=\"" + code + "\""));
    }

    private static String getTicket(final String name, final String password) throws Exception {
        // The name and the password are each Base64 encoded before the request is built.
        SOAPEnvelope request = AuthNRequestCreator.buildGetSamlRequest(StringUtils.encodeBase64(name), StringUtils.encodeBase64(password));
        // Returns the text of the first body element, which holds either the ticket or an
        // exception report.
        return AuthNConnector.callSoapServiceForEnvelope(sUrl, request).getBody().getFirstElement().getText();
    }

    /* Sends an authenticate request with the given parameters; a null one is left out. */
    private static String authenticate(final String request, final String method, final String credentials) throws Exception {
        SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        OMElement body = factory.createOMElement("authenticate", null, envelope.getBody());
        // Children are appended in the order CREDENTIALS, METHOD, REQUEST.
        String[][] parameters = {{"CREDENTIALS", credentials}, {"METHOD", method}, {"REQUEST", request}};
        for (String[] parameter : parameters) {
            if (parameter[1] != null) {
                factory.createOMElement(parameter[0], null, body).setText(parameter[1]);
            }
        }
        return AuthNConnector.callSoapServiceForEnvelope(sUrl, envelope).getBody().getFirstElement().getText();
    }

    private static List<String> texts(final SOAPEnvelope response, final String name) {
        List<String> texts = new ArrayList<String>();
        // Only direct children of the first body element are inspected; the list is empty when
        // none has the given name.
        for (Iterator<?> it = response.getBody().getFirstElement().getChildElements(); it.hasNext();) {
            OMElement element = (OMElement) it.next();
            if (element.getLocalName().equals(name)) {
                texts.add(element.getText());
            }
        }
        return texts;
    }
}
