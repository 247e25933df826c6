package org.n52.security.service.authn;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.n52.security.authentication.Credential;
import org.n52.security.authentication.CredentialFactory;
import org.n52.security.authentication.SAMLResponse;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.service.authn.registration.AuthenticationUserRegistration;
import org.n52.security.service.authn.registration.GetAllUsersRequest;
import org.n52.security.service.authn.registration.UserRegistrationRequest;
import org.n52.security.service.authn.registration.UserRemoveRequest;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;
import org.n52.security.service.was.AuthenticationService;
import org.n52.security.service.was.AuthenticationServiceCapabilities;
import org.w3c.dom.Document;

/**
 * Delegats the requests to the configured AuthN-Instance and returns the
 * response. This class does NOT implement any Web service!
 */
public class AuthenticationSoapService {
    /**
     * The instance also holds per-call state: m_authNServ is reassigned by initialize on every
     * call.
     */
    private static Logger sLogger = Logger.getLogger(AuthenticationSoapService.class);

    private AuthenticationService m_authNServ;
    private AuthenticationUserRegistration m_registration;

    /**
     * Axis & web service infrastructure will call the authenticate method. the
     * method convenes with the signature of wsdl file. but the body in the soap
     * message is completely user defined and not validated against any schema.
     *
     *
     * @return the payload of the response the Web Service should respond
     *         with, as string.
     * @throws Exception
     */
    public String authenticate() throws Exception {
        // Axis2 binds the current message context to the request. The operation takes no
        // parameters, so the whole envelope is read from that context.
        MessageContext msgCtx = MessageContext.getCurrentMessageContext();
        // This must run before processRequest, because executeRequest dereferences m_authNServ.
        // The AuthN instance is looked up again on every call.
        initialize(msgCtx);
        // The whole envelope is passed on. executeRequest steps down two levels from it to reach
        // the parameter elements.
        OMElement request = msgCtx.getEnvelope();
        return processRequest(request).toString();
    }



    public Document registerNewUser(Document newUserDoc) throws Exception{
        MessageContext msgCtx = MessageContext.getCurrentMessageContext();
        initialize(msgCtx);
        return m_registration.register(new UserRegistrationRequest(newUserDoc));
  }

    public Document removeUser(Document removeUserDoc) throws Exception{
        MessageContext msgCtx = MessageContext.getCurrentMessageContext();
        initialize(msgCtx);
        return m_registration.remove(new UserRemoveRequest(removeUserDoc));
    }

    public Document getAllUsers(Document getAllUsersRequest) throws Exception{
        MessageContext msgCtx = MessageContext.getCurrentMessageContext();
        initialize(msgCtx);
        return m_registration.getAll(new GetAllUsersRequest(getAllUsersRequest));
    }

    /* Looks up the configured AuthN service from the security configuration. */
    private void initialize(MessageContext msgCtx) throws Exception{
        try {
            SecurityConfig config = Axis2SecurityConfigUtil.getSecurityConfig(msgCtx);
            m_authNServ =(AuthenticationService)config.getServiceConfig("AuthN").getInstance();
            m_registration = new AuthenticationUserRegistration(m_authNServ);
        } catch (Exception e) {
            // Any lookup failure is rethrown unchecked, with the original exception kept as the
            // cause.
            throw new RuntimeException("Could not initialize the AuthN.", e);
        }
    }

    private Payload processRequest(OMElement requestBody)
    throws Exception{
        Transferable responseTransferable = executeRequest(requestBody);
        // Only the payload is returned; authenticate turns it into the response string with
        // toString.
        return responseTransferable.getPayload();
    }

    /**
     * Executes the requests and returns the result (AuthN response) as Transferable.
     *
     * @param request
     * @return Transferable Transferable containing the AuthN's response.
     */
    private Transferable executeRequest(OMElement request){
        // Parameters are the children of the first element inside the envelope's first child
        // element. For example, CREDENTIALS, METHOD and REQUEST sit under an authenticate element.
        OMElement root = request.getFirstElement();
        Iterator iter = root.getFirstElement().getChildElements();
        String reqType = null;
        String method = null;
        String encodedCredentials = null;
        // Children are matched by exact local name, so their order does not matter. Unknown
        // children are ignored, and if a name repeats, the last one wins.
        while (iter.hasNext()) {
            OMElement parameter = (OMElement)iter.next();
            if (parameter.getLocalName().equals("REQUEST")) {
                reqType = parameter.getText();
            }
            else if (parameter.getLocalName().equals("METHOD")) {
                method=parameter.getText();
            }
            else if (parameter.getLocalName().equals("CREDENTIALS")) {
                encodedCredentials = parameter.getText();
            }
        }
        try {
            // A missing REQUEST produces an InvalidFormat exception report through the catch below
            // rather than a thrown exception.
            if (reqType == null) {
                throw new ServiceException("Missing REQUEST parameter","InvalidFormat");
             }
            /* Handle the GetCapabilities-Request */
            if (reqType.equalsIgnoreCase("GetCapabilities")) {
                AuthenticationServiceCapabilities caps = m_authNServ.getCapabilities("1.1");
                // Locking on caps serialises this write with any other request holding the same
                // capabilities object.
                synchronized(caps){
                  caps.setOperationsUrls("todo");
                }
                return caps.getAsTransferable();
            }
            /* Handle GetSAMLResponse-Request */
            else if (reqType.equalsIgnoreCase("GetSAMLResponse")) {
                // METHOD and CREDENTIALS are passed on as read, and each is null when its element
                // was absent.
                Credential credential = CredentialFactory.getDefaultFactory().create(method,encodedCredentials);
                return getAsTransferable(m_authNServ.getSAMLResponse("1.1", method, credential,false));
            }
            /* Service Exception */
            else {
                throw new ServiceException("Invalid Request: ?" + request.toString(), "InvalidFormat");
            }
        } catch (ServiceException se) {
           // Every failure ends as a transferable exception report, so the caller always gets a
           // payload. A ServiceException keeps its own code.
           return se.getAsTransferable();
        }catch (Exception e) {
            // Any other exception is wrapped with the code ServiceError, with the cause kept.
            return (new ServiceException("Error while parsing and executing response", "ServiceError", e)).getAsTransferable();
        }
    }

    /**
     * Wraps the ticket of the SAML response into a plain text Transferable.
     *
     * @param response the SAML response.
     * @return Transferable containing the ticket.
     */
    private Transferable getAsTransferable(SAMLResponse response) {
        // Only the ticket is returned, as UTF-8 plain text; the rest of the SAML response is
        // dropped.
        return TransferableFactory.getInstance().createTextualTransferable("text/plain", response.getTicket() , "UTF-8");

    }
}
