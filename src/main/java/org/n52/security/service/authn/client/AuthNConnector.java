package org.n52.security.service.authn.client;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.rahas.RahasConstants;
import org.apache.rahas.Token;
import org.apache.rahas.TokenStorage;
import org.apache.rahas.TrustUtil;
import org.apache.rahas.client.STSClient;
import org.apache.ws.secpolicy.Constants;
import org.n52.security.common.util.StringUtils;

/**
 * Sample web service client to connect to the AuthN service. Should be used as
 * a library to enable authN using a simple username, password credential pair.
 * This class will invoke the web service and will return a SAML ticket to be
 * used elsewhere (e.g. by the PEP-intercepter to get access to secured
 * resources).
 *
 * Use the static <code>registerNewUser</code> & <code>removeUser</code>
 * methods to manage users at the authN.
 */
public class AuthNConnector {

    private static Logger sLogger = Logger.getLogger(AuthNConnector.class);

    /**
     * Connects to the AuthN service, and invokes the security token service to
     * receive the SAML assertion and returns it in the form of
     * <code>Token</code>.
     *
     * @param username
     *            User name to be used for authentication.
     * @param password
     *            Password to be used for authentication.
     * @param  String authNURL
     *      The authN End Point manager URL
     * @return SAML ticket to be used with further requests, or null if the
     *         request failed.
     */
    public static Token getSamlTicket(final String username, final String password, final String authNURL) throws AuthNClientException {

        // This stays null if any step below throws, which gives the null return described above.
        Token responseToken = null;

        // The configuration context is read from the "/repository" directory on the file system.
        // The STS client and the token store below both use this same context.
        ConfigurationContext ctx = null;
        try {
            //create the sts configuration context
            ctx = ConfigurationContextFactory.createConfigurationContextFromFileSystem("/repository", null);


        STSClient stsClient = new STSClient(ctx);
        // Rampart puts the user name and password into the UsernameToken of the request.
        Options options = new Options();
        options.setUserName(username);
        options.setPassword(password);
        stsClient.setOptions(options);
        // The template asks for a SAML 1.1 token with a 256-bit symmetric key; see getRSTTemplate.
        stsClient.setRstTemplate(getRSTTemplate());

        // The same version, VERSION_05_02, is passed to every TrustUtil call here and in getRSTTemplate.
        // Keep these equal so the action and the template elements match.
        String action = TrustUtil.getActionValue(RahasConstants.VERSION_05_02, "/RST/Issue");
        stsClient.setAction(action);


        // authNURL is the token service address. The client policy and the service policy are
        // loaded from "/policy.xml" and "/sts_policy.xml" on each call.
        responseToken = stsClient.requestSecurityToken(loadPolicy("/policy.xml"), authNURL, loadPolicy("/sts_policy.xml"), null);

        System.out.println("\n############################# Requested Token ###################################\n");

        System.out.println(responseToken.getId());

        // store the token for later retrieval
        TokenStorage store = TrustUtil.getTokenStore(ctx);
        // The token is added to the token store of ctx, which lasts only until ctx is released below.
        store.add(responseToken);

    } catch (Exception e) {
    	e.printStackTrace();
    } finally {
        // The context made for this call is released, on success or failure.
        if (ctx != null) {
            try {
                ctx.terminate();
            } catch (AxisFault e) {
                e.printStackTrace();
            }
        }
    }


    return responseToken;
    }

    /**
     * Loads the security policy.
     * @return  Policy object to be used as security and addressing policy.
     */
    private static Policy loadPolicy(String xmlPath) throws Exception {

        // loading the policy
        StAXOMBuilder builder = new StAXOMBuilder(xmlPath);
        // The builder reads xmlPath as a file path. Its document element is turned into a neethi
        // Policy.
        return PolicyEngine.getPolicy(builder
                .getDocumentElement());
    }

    private static OMElement getRSTTemplate() throws Exception{

        OMFactory fac = OMAbstractFactory.getOMFactory();
        // This is the root of the template that setRstTemplate attaches to the token request.
        // Token type, key type and key size are added below in that order.
        OMElement elem = fac.createOMElement(Constants.REQUEST_SECURITY_TOKEN_TEMPLATE);

        //create the tokenType element

        TrustUtil.createTokenTypeElement(RahasConstants.VERSION_05_02, elem)
        .setText("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1");
        //now the KeyType element
        TrustUtil.createKeyTypeElement(RahasConstants.VERSION_05_02,elem,"/SymmetricKey");
        //now the key size element
        TrustUtil.createKeySizeElement(RahasConstants.VERSION_05_02,elem,256);

        return elem;



    }



    /**
    * Method registerNewUser.
    * Creates a request for the creation of a new user.
    *
    * @param String adminName The admin username
    * @param String adminPassword The admin password
    * @param String newUserName The new user username
    * @param String newUserPassword the new user password
    * @param String authNURL The authN End Point manager URL
    * @return final SOAPEnvelope The SOAP envelope that is contained in the response message
    * @throws AuthNClientException if the service call fails
    */
    public static SOAPEnvelope registerNewUser(final String adminName, final String adminPassword, final String newUserName, final String newUserPassword, final String authNURL) throws AuthNClientException {

        // Each value is Base64 encoded before the body is built. Base64 output contains no comma,
        // so commas in a name or password cannot split the "name,password" pairs. For example,
        // "a,b" becomes "YSxi".
        final String adminName64 = StringUtils.encodeBase64(adminName);
        final String adminPassword64 = StringUtils.encodeBase64(adminPassword);
        final String newUserName64 = StringUtils.encodeBase64(newUserName);
        final String newUserPassword64 = StringUtils.encodeBase64(newUserPassword);

        final SOAPEnvelope requestEnv = AuthNRequestCreator.buildRegisterUserRequest(adminName64, adminPassword64, newUserName64, newUserPassword64);

        try {
            return callSoapServiceForEnvelope(authNURL, requestEnv);
        } catch (AxisFault e) {
            // An AxisFault from the call is rethrown as the unchecked AuthNClientException.
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " + e.getMessage() + "). Check network and/or endpoint.");
        }

    }

    /**
     * Description.
     * Creates a request for the removal of a user.
     *
     * @param adminName String The username for the admin user
     * @param adminPassword String  The password for the admin user
     * @param removeUser String The name of the user to remove.
     * @param authNURL String The AuthN end point manager URL.
     * @return final SOAPEnvelope  The SOAP envelope containing the response message
     * @throws AuthNClientException if the service call fails
     */
    public static SOAPEnvelope removeUser(final String adminName, final String adminPassword, final String removeUser, final String authNURL) throws AuthNClientException{
        final String adminName64 = StringUtils.encodeBase64(adminName);
        final String adminPassword64 = StringUtils.encodeBase64(adminPassword);
        // The user to remove is encoded the same way as the admin credentials.
        final String removeUserName64 = StringUtils.encodeBase64(removeUser);


        final SOAPEnvelope requestEnv = AuthNRequestCreator.buildRemoveUserRequest(adminName64, adminPassword64, removeUserName64);

        try {
            return callSoapServiceForEnvelope(authNURL, requestEnv);
        } catch (AxisFault e) {
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " + e.getMessage() + "). Check network and/or endpoint.");
        }
    }

    /**
     * Method getAllUsers.
     *
     * @param String adminName The username of the admin user.
     * @param String adminPassword The password of the admin user.
     * @param authNurl The url to the AuthN service.
     * @return final SOAPEnvelope The SOAP envelope that is in the response.
     * @throws AuthNClientException if the service call fails.
     */
    public SOAPEnvelope getAllUsers(final String adminName, final String adminPassword, final String authNurl) throws AuthNClientException{

        /* Encode the admin credentials */
        final String adminName64 = StringUtils.encodeBase64(adminName);
        // Unlike registerNewUser and removeUser, this is an instance method, so it needs an
        // AuthNConnector object.
        final String adminPassword64 = StringUtils.encodeBase64(adminPassword);

        /* Get the request */
        final SOAPEnvelope requestEnv = AuthNRequestCreator.buildGetAllUsersRequest(adminName64, adminPassword64);

        /* Send the message to the service */
        try {
            return callSoapServiceForEnvelope(authNurl, requestEnv);
        } catch (AxisFault e) {
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " + e.getMessage() + "). Check network and/or endpoint.");
        }
    }

    /**
     * Sends the requestEnvelope to the web service specified in the
     * serviceEndpoint. You may want to directly call this method if you want
     * to use the authN connector with custom data and/or when the autN is
     * running at servlet container where the <code>Context-Type</code> header
     * specification is important (as opposed to using the Axis servlets).
     *
     * @param serviceEndpoint
     *            Service endpoint of the authN client or allow and deny all
     *            policies, normally: http://authn.example:8080/authn/services/Service
     * @param requestEnvelope
     *            Full SAML request envelope to be used when invoking the
     *            service. Make sure it is a SAML v 1.1. if 1.0 header is used
     *            returned response envelope might not be valid!
     * @return Response of the SAML service.
     * @throws AxisFault
     *             If there is an Axis related issues, such as connections
     *             etc... It might be a runtime wrapping over check network
     *             connections or the service realm(the service endpoint uri).
     */
    public static SOAPEnvelope callSoapServiceForEnvelope(
            final String serviceEndpoint, final SOAPEnvelope requestEnvelope)
            throws AxisFault {

        // Set up the service client and operation client for calling webservice
        // A new ServiceClient with default configuration is created for every call.
        ServiceClient serviceClient = new ServiceClient();

        try {
            // The anonymous out-in operation sends one message and waits for one reply.
            final OperationClient operationClient = serviceClient
                    .createClient(ServiceClient.ANON_OUT_IN_OP);
            final MessageContext outMsgCtx = new MessageContext();
            // Set some specific options related to SOAP (make sure they match the
            // schema)
            final Options options = outMsgCtx.getOptions();
            options.setTo(new EndpointReference(serviceEndpoint));
            // The same action is sent for every request, including register, remove and list. The
            // requests differ only in their body element.
            options.setAction("urn:authenticate");

            outMsgCtx.setEnvelope(requestEnvelope);

            // Execute the message
            operationClient.addMessageContext(outMsgCtx);
            // true marks this as the final execution of the operation. The call blocks until the reply
            // has arrived.
            operationClient.execute(true);

            // Ask the service client for the result MessageContext
            final MessageContext inMsgCtx = operationClient
                    .getMessageContext("In");

            // "In" labels the reply message context of an out-in operation.
            final SOAPEnvelope responseEnvelope = inMsgCtx.getEnvelope();
            // The reply is read in full, as the transport is released below.
            responseEnvelope.build();
            return responseEnvelope;
        } finally {
            serviceClient.cleanupTransport();
            serviceClient.cleanup();
        }

    }
}
