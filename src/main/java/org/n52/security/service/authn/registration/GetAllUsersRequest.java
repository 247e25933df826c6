/*
 * Adds nothing to RegistrationRequest, because the only parameter of a getAllUsers request is the
 * admin's CREDENTIALS, which the base constructor reads and checks.
 */
package org.n52.security.service.authn.registration;

import org.n52.security.service.base.ServiceException;
import org.w3c.dom.Document;

/**
 * A getAllUsers request: only the admin's credentials.
 */
public class GetAllUsersRequest extends RegistrationRequest {

    /**
     * @param request the request document.
     * @throws ServiceException if the credentials are missing or not of their form.
     */
    public GetAllUsersRequest(final Document request) throws ServiceException {
        super(request);
    }
}
