/*
 * Builds an OWS capabilities XML document for the AuthN each time getAsTransferable is called. It
 * lists the fixed operations, each with a single HTTP POST endpoint, and the one allowed METHOD
 * value. The version is fixed at construction. The operations URL is read at build time, so a
 * later setOperationsUrls call changes the documents built after it.
 */
package org.n52.security.service.was;

import org.n52.security.authentication.CredentialFactory;
import org.n52.security.common.util.DOMUtils;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.service.base.ServiceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The capabilities of the AuthN: its operations, where they are served, and
 * the authentication method it supports.
 */
public class AuthenticationServiceCapabilities {

    /**
     * Every name here gets an identical Operation entry pointing at the same URL.
     */
    private static final String[] OPERATIONS = {"GetCapabilities", "GetSAMLResponse"};

    private final String m_version;
    /**
     * One URL shared by all operations; it can be changed at any time.
     */
    private String m_operationsUrl;

    /**
     * Creates the capabilities.
     *
     * @param version the version of the service.
     */
    public AuthenticationServiceCapabilities(final String version) {
        m_version = version;
    }

    /**
     * Sets the URL of every operation.
     *
     * @param url the URL.
     */
    public void setOperationsUrls(final String url) {
        m_operationsUrl = url;
    }

    /**
     * @return the capabilities document, text/xml.
     */
    public Transferable getAsTransferable() {
        Document caps = DOMUtils.newDocument(ServiceException.OWS_NAMESPACE, "ows:Capabilities");
        caps.getDocumentElement().setAttribute("service", "AuthN");
        caps.getDocumentElement().setAttribute("version", m_version);
        Element metadata = DOMUtils.appendElement(caps.getDocumentElement(), "ows:OperationsMetadata", null);
        for (String name : OPERATIONS) {
            Element operation = DOMUtils.appendElement(metadata, "ows:Operation", null);
            operation.setAttribute("name", name);
            Element http = DOMUtils.appendElement(DOMUtils.appendElement(operation, "ows:DCP", null), "ows:HTTP", null);
            // Only a POST binding is advertised.
            DOMUtils.appendElement(http, "ows:Post", null).setAttribute("href", m_operationsUrl);
        }
        Element method = DOMUtils.appendElement(metadata, "ows:Parameter", null);
        method.setAttribute("name", "METHOD");
        // The password method is the only allowed value listed.
        DOMUtils.appendElement(DOMUtils.appendElement(method, "ows:AllowedValues", null), "ows:Value", CredentialFactory.PASSWORD_METHOD);
        // Serialized fresh on every call and served as text/xml in UTF-8.
        return TransferableFactory.getInstance().createTextualTransferable("text/xml", DOMUtils.toString(caps), "UTF-8");
    }
}
