/*
 * Calls the AuthN in a fixed order, where each step needs the one before: the user is registered
 * first, its name and password are then used for the two SAML calls, and the user is removed last.
 * The admin's name and password come from the command line; the example user's values are fixed.
 */
package org.n52.security.service.authn.client;

import org.n52.security.common.util.StringUtils;

/**
 * Example of the client library: registers a user at the AuthN service,
 * lists the users, gets the user's SAML ticket from the AuthN and a SAML token
 * from the token service beside it, and removes the user again, printing each
 * response.
 */
public final class AuthNClientExample {

    private AuthNClientExample() {
    }

    /**
     * Runs the example.
     *
     * @param args the service URL, the admin's name and the admin's password.
     * @throws Exception if a call fails.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: AuthNClientExample SERVICE_URL ADMIN_NAME ADMIN_PASSWORD");
            // Exit code 2 marks a usage error, before any argument is read.
            System.exit(2);
        }
        String url = args[0];
        String user = "example-user";
        String password = "example-password";
        System.out.println("registerNewUser: " + AuthNConnector.registerNewUser(args[1], args[2], user, password, url));
        System.out.println("getAllUsers: " + new AuthNConnector().getAllUsers(args[1], args[2], url));
        System.out.println("GetSAMLResponse: " + AuthNConnector.callSoapServiceForEnvelope(url,
                AuthNRequestCreator.buildGetSamlRequest(StringUtils.encodeBase64(user), StringUtils.encodeBase64(password))));
        // The token service URL is the AuthN URL with its last path segment replaced by STS; for
        // example, a/b/AuthN gives a/b/STS. The name and password are passed here as they are,
        // while the GetSAMLResponse request above is built from their Base64 forms.
        System.out.println("getSamlTicket: " + AuthNConnector.getSamlTicket(user, password,
                url.substring(0, url.lastIndexOf('/') + 1) + "STS").getId());
        System.out.println("removeUser: " + AuthNConnector.removeUser(args[1], args[2], user, url));
    }
}
