/*
 * Connects the token service's UsernameToken checks to the AuthN's users. Axis2 calls startUp when
 * the token service is deployed; startUp fetches the AuthN from the shared security configuration
 * and stores this object under the password callback parameter. Rampart then calls handle for
 * incoming tokens. handle relies on the field that startUp has set.
 */
package org.n52.security.service.authn;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.ServiceLifeCycle;
import org.apache.log4j.Logger;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;
import org.n52.security.service.was.AuthenticationService;

/**
 * The password callback of the token service: accepts a UsernameToken only
 * when its name and password are those of a user of the AuthN. As the token
 * service's life cycle class, it takes the AuthN instance from the service's
 * security configuration when the service is deployed, and hands itself to
 * Rampart as the service's password callback.
 */
public class AuthNPasswordCallbackHandler implements CallbackHandler, ServiceLifeCycle {

    private static Logger sLogger = Logger.getLogger(AuthNPasswordCallbackHandler.class);

    /**
     * Set only by startUp. It is the instance that ServiceConfig caches, so it shares its users
     * with every service that reads the AuthN entry of the same configuration file.
     */
    private AuthenticationService m_authNServ;

    /**
     * Takes the AuthN instance and registers this handler with the service.
     *
     * @param configCtx the Axis2 configuration.
     * @param service the token service.
     */
    public void startUp(final ConfigurationContext configCtx, final AxisService service) {
        try {
            m_authNServ = (AuthenticationService) Axis2SecurityConfigUtil.getSecurityConfig(service)
                    .getServiceConfig("AuthN").getInstance();
            // Registering this object itself under PW_CALLBACK_REF hands Rampart this instance,
            // with its AuthN already set.
            service.addParameter(WSHandlerConstants.PW_CALLBACK_REF, this);
        } catch (Exception e) {
            // A failure is only logged, and deployment goes on without the parameter being added.
            sLogger.error("Could not set up the password callback of " + service.getName(), e);
        }
    }

    /**
     * Does nothing.
     *
     * @param configCtx the Axis2 configuration.
     * @param service the token service.
     */
    public void shutDown(final ConfigurationContext configCtx, final AxisService service) {
    }

    /**
     * Checks the name and password of each UsernameToken.
     *
     * @param callbacks the callbacks of Rampart.
     * @throws IOException if a name or password is wrong, which refuses the token.
     * @throws UnsupportedCallbackException for any other callback.
     */
    public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            // Only password callbacks for UsernameTokens are handled. Any other callback, or a
            // password callback for another usage, stops the whole batch with
            // UnsupportedCallbackException.
            if (!(callback instanceof WSPasswordCallback)
                    || ((WSPasswordCallback) callback).getUsage() != WSPasswordCallback.USERNAME_TOKEN) {
                throw new UnsupportedCallbackException(callback);
            }
            WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
            // The name and password from the callback are checked against the AuthN. A false
            // result throws IOException, which refuses the token, and the loop ends at the first
            // failure, so later callbacks are not examined.
            if (!m_authNServ.checkPassword(passwordCallback.getIdentifier(), passwordCallback.getPassword())) {
                throw new IOException("Authentication failed for user " + passwordCallback.getIdentifier());
            }
        }
    }
}
