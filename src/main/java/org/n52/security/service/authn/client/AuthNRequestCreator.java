package org.n52.security.service.authn.client;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the request envelopes to be used with the AuthN service.
 */
public final class AuthNRequestCreator {
    /**
     * The class holds only static builders and cannot be instantiated.
     */
    private AuthNRequestCreator() {
    }

    /**
     * Creates a valid SAML request for the given username and password.
     * Information to feed the SOAP body the specification of the authN
     * service.
     * @param username
     *            User name to be sent in the XML for the authN service.
     * @param password
     *            Password to be sent in the XML for the authN service.
     * @return Full SOAP request envelope to be sent with the HTTP post.
     */
    public static SOAPEnvelope buildGetSamlRequest(final String username,final String password) {

    // The body is built as a DOM document and converted to Axiom below, because the envelope is an
    // Axiom object.
        Document soapBodyDocument =
        createGetSamlSOAPBody(username, password);



        OMElement bodyElement = null;
        try {
            bodyElement = XMLUtils.toOM(soapBodyDocument.getDocumentElement());
        } catch (Exception e) {
            // A conversion failure is rethrown unchecked with its message, so callers do not need
            // to declare it.
            throw new AuthNClientException("Exception while converting from W3C to AXIOM (Fault string: "
                    + e.getMessage());
        }
        // Every builder here produces a SOAP 1.2 default envelope. The converted element becomes
        // the only child of its body.
        final SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        final SOAPEnvelope reqEnvelope = soapFac.getDefaultEnvelope();

        reqEnvelope.getBody().addChild(bodyElement);

        return reqEnvelope;
    }


    /**
     * Method buildRegisterUserRequest.
     * @param String adminUsername The admin username
     * @param String adminPassword The admin password
     * @param String newUserName The new user username
     * @param String newUserPassword The new user password
     * @return SOAPEnvelope The SOAP envelope that is to be sent to the AuthService
     */
    public static SOAPEnvelope buildRegisterUserRequest(final String adminUsername,final String adminPassword, final String newUserName, final String newUserPassword)
    {
        Document soapBodyDocument =
        createRegisterUserSOAPBody(adminUsername, adminPassword, newUserName, newUserPassword);

        OMElement bodyElement = null;

         try {
            bodyElement = XMLUtils.toOM(soapBodyDocument.getDocumentElement());
        } catch (Exception e) {
            throw new AuthNClientException("Exception while converting from W3C to AXIOM (Fault string: "
                    + e.getMessage());
        }

        final SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        final SOAPEnvelope reqEnvelope = soapFac.getDefaultEnvelope();

        // The body then holds one element named after the operation, which carries its parameter
        // children.
        reqEnvelope.getBody().addChild(bodyElement);

        return reqEnvelope;


    }

    public static SOAPEnvelope buildGetAllUsersRequest(final String adminName,final String adminPassword){
        // The admin values are used as given. AuthNConnector passes them in already Base64
        // encoded.
        Document soapBodyDocument = createGetAllUsersRequest(adminName, adminPassword);

        OMElement bodyElement = null;

        try {
            bodyElement = XMLUtils.toOM(soapBodyDocument.getDocumentElement());
        } catch (Exception e) {
          throw new AuthNClientException("Exception thrown while converting from W3C to AXIOM (Fault string: "
                  + e.getMessage());
        }

        final SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        final SOAPEnvelope reqEnvelope = soapFac.getDefaultEnvelope();

        reqEnvelope.getBody().addChild(bodyElement);
        return reqEnvelope;
    }



    /**
     * Creates the SOAP body for the getAllUsers call.
     *
     * @param adminName the admin username
     * @param adminPassword the admin password
     * @return SOAP body document.
     */
    private static Document createGetAllUsersRequest(final String adminName, final String adminPassword){
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        // The factory is namespace aware, but the elements are created with createElement, so they
        // carry no namespace.
        documentFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (Exception e) {
            documentBuilder = null;
            e.printStackTrace();
        }

        Document bodyDocument = documentBuilder.newDocument();
        Element authnRequestElement = bodyDocument.createElement("getAllUsers");
        bodyDocument.appendChild(authnRequestElement);

        Element credentialsElement = bodyDocument.createElement("CREDENTIALS");
        authnRequestElement.appendChild(credentialsElement);
        // Name and password travel as one comma-separated text. For example, Base64 encoded admin
        // and pw give "YWRtaW4=,cHc=".
        credentialsElement.setTextContent(adminName + "," + adminPassword);

        return bodyDocument;
    }
    /**
     * Builds the SOAP envelope for the removal of a user.
     *
     * @param adminUsername the admin username
     * @param adminPassword the admin password
     * @param removeUser the name of the user to remove
     * @return SOAP request envelope.
     */
    public static SOAPEnvelope buildRemoveUserRequest(final String adminUsername,final String adminPassword, final String removeUser){
        Document soapBodyDocument = createRemoveUserSOAPBody(adminUsername, adminPassword, removeUser);

        OMElement bodyElement = null;

        try {
            bodyElement = XMLUtils.toOM(soapBodyDocument.getDocumentElement());
        } catch (Exception e) {
            throw new AuthNClientException("Exception thrown while converting from W3C to AXIOM (Fault string: "
                    + e.getMessage());
        }

        final SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        final SOAPEnvelope reqEnvelope = soapFac.getDefaultEnvelope();

        reqEnvelope.getBody().addChild(bodyElement);

        return reqEnvelope;

    }

    /**
     * Creates the full SOAP body for the getsaml call using the format.
     * <authenticate>
     *  <CREDENTIALS> username,password </CREDENTIALS>
     *  <METHOD> urn:opengeospatial:authNMethod:OWS:1.0:password </METHOD>
     *  <REQUEST> GetSAMLResponse </REQUEST>
     * </authenticate>
     *
     *
     * @param username
     *            User name to be sent in the XML for the authN service.
     * @param password
     *            Password to be sent in the XML for the authN service.
     * @return SOAP body document to be used with creation of SOAP requests.
     */
    private static Document createGetSamlSOAPBody(final String username, final String password) {
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (Exception e) {
            documentBuilder = null;
            e.printStackTrace();
        }

        Document bodyDocument = documentBuilder.newDocument();
        Element authnRequestElement = bodyDocument.createElement("authenticate");
        bodyDocument.appendChild(authnRequestElement);

        Element credentialsElement = bodyDocument.createElement("CREDENTIALS");
        authnRequestElement.appendChild(credentialsElement);
        // Username and password are joined unencoded. Any encoding is left to the caller, so a
        // comma inside either value would add a field.
        credentialsElement.setTextContent(username + "," + password);

        Element methodElement = bodyDocument.createElement("METHOD");
        authnRequestElement.appendChild(methodElement);
        // AuthenticationSoapService hands this text to the credential factory as the method
        // together with the CREDENTIALS text.
        methodElement.setTextContent("urn:opengeospatial:authNMethod:OWS:1.0:password");

        Element requestElement = bodyDocument.createElement("REQUEST");
        authnRequestElement.appendChild(requestElement);
        // AuthenticationSoapService compares this value case-insensitively. Any other value gets
        // an InvalidFormat report.
        requestElement.setTextContent("GetSAMLResponse");

        // The child order is CREDENTIALS, METHOD, REQUEST. The service matches children by local
        // name, so the order is not significant there.
        return bodyDocument;
    }



    /**
     * Creates the SOAP body for the removeUser call.
     *
     * @param adminUsername the admin username
     * @param adminPassword the admin password
     * @param removeUser the name of the user to remove
     * @return SOAP body document.
     */
    private static Document createRemoveUserSOAPBody(final String adminUsername,final String adminPassword, final String removeUser){
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (Exception e) {
            documentBuilder = null;
            e.printStackTrace();
        }

        Document bodyDocument = documentBuilder.newDocument();
        Element authnRequestElement = bodyDocument.createElement("removeUser");
        bodyDocument.appendChild(authnRequestElement);

        Element credentialsElement = bodyDocument.createElement("CREDENTIALS");
        authnRequestElement.appendChild(credentialsElement);
        // Admin credentials use the same "name,password" form as in the other requests.
        credentialsElement.setTextContent(adminUsername + "," + adminPassword);

        Element removeUserElement = bodyDocument.createElement("REMOVEUSER");
        authnRequestElement.appendChild(removeUserElement);
        // Only the name is sent for removal, with no password.
        removeUserElement.setTextContent(removeUser);

        return bodyDocument;

    }


    /**
     * Creates the SOAP body for the registerNewUser call.
     *
     * @param adminUsername the admin username
     * @param adminPassword the admin password
     * @param newUserName the new user username
     * @param newUserPassword the new user password
     * @return SOAP body document.
     */
    private static Document createRegisterUserSOAPBody(final String adminUsername,final String adminPassword, final String newUserName, final String newUserPassword){

          DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (Exception e) {
            documentBuilder = null;
            e.printStackTrace();
        }

        Document bodyDocument = documentBuilder.newDocument();
        Element authnRequestElement = bodyDocument.createElement("registerNewUser");
        bodyDocument.appendChild(authnRequestElement);

        Element credentialsElement = bodyDocument.createElement("CREDENTIALS");
        authnRequestElement.appendChild(credentialsElement);
        // The admin credentials come first and authorise the registration.
        credentialsElement.setTextContent(adminUsername + "," + adminPassword);

        Element newUserElement = bodyDocument.createElement("NEWUSER");
        authnRequestElement.appendChild(newUserElement);
        // The new account uses the same "name,password" form as CREDENTIALS. For example,
        // "dXNlcg==,cHc=" encodes user and pw.
        newUserElement.setTextContent(newUserName + "," + newUserPassword);

        return bodyDocument;



    }



}
