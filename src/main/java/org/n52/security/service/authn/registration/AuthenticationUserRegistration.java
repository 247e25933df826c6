/*
 * Carries out the three admin operations on the AuthN's users. Each one first checks the request's
 * admin credential, reads or changes the users only if that check passes, and answers with a small
 * XML document without a namespace that lists the user names involved. Requests arrive already
 * parsed by the RegistrationRequest subclasses, so this class sees only decoded names and
 * passwords; ServiceExceptions from the AuthN pass straight through.
 */
package org.n52.security.service.authn.registration;

import java.util.Collections;
import java.util.List;

import org.n52.security.authentication.Credential;
import org.n52.security.common.util.DOMUtils;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.was.AuthenticationService;
import org.w3c.dom.Document;

/**
 * Registers, removes and lists the users of an AuthN, for its admin only.
 */
public class AuthenticationUserRegistration {

    /**
     * The AuthN instance is the only store used; this class keeps no users of its own.
     */
    private final AuthenticationService m_authNServ;

    /**
     * @param authNServ the AuthN whose users are managed.
     */
    public AuthenticationUserRegistration(final AuthenticationService authNServ) {
        m_authNServ = authNServ;
    }

    /**
     * Registers a new user.
     *
     * @param request the request.
     * @return registerNewUserResponse, with the new user's name in REGISTERED.
     * @throws ServiceException if the admin's credentials are wrong, or the user exists.
     */
    public Document register(final UserRegistrationRequest request) throws ServiceException {
        checkAdmin(request);
        Credential newUser = request.getNewUser();
        // This runs only after the admin check, so a wrong admin never adds a user; if addUser
        // throws, no response is built.
        m_authNServ.addUser(newUser.getName(), newUser.getPassword());
        return createResponse("registerNewUserResponse", "REGISTERED", Collections.singletonList(newUser.getName()));
    }

    /**
     * Removes a user.
     *
     * @param request the request.
     * @return removeUserResponse, with the removed user's name in REMOVED.
     * @throws ServiceException if the admin's credentials are wrong, or there is no such user.
     */
    public Document remove(final UserRemoveRequest request) throws ServiceException {
        checkAdmin(request);
        m_authNServ.removeUser(request.getUserName());
        return createResponse("removeUserResponse", "REMOVED", Collections.singletonList(request.getUserName()));
    }

    /**
     * Lists all users.
     *
     * @param request the request.
     * @return getAllUsersResponse, with a USER for each user name.
     * @throws ServiceException if the admin's credentials are wrong.
     */
    public Document getAll(final GetAllUsersRequest request) throws ServiceException {
        checkAdmin(request);
        // The response lists the names in the order getUserNames gives them; an empty list gives a
        // root element with no children.
        return createResponse("getAllUsersResponse", "USER", m_authNServ.getUserNames());
    }

    private void checkAdmin(final RegistrationRequest request) throws ServiceException {
        // The whole Credential is passed to the AuthN, which decides who counts as admin; any
        // false result gives the AuthenticationFailed code.
        if (!m_authNServ.isAdmin(request.getAdminCredential())) {
            throw new ServiceException("Not authorized: wrong admin name or password", "AuthenticationFailed");
        }
    }

    private static Document createResponse(final String rootName, final String elementName, final List<String> names) {
        // With no namespace, the root and its children have plain names; for example,
        // removeUserResponse holds one REMOVED element with the user's name.
        Document response = DOMUtils.newDocument(null, rootName);
        for (String name : names) {
            // Each name becomes one child's text; a null name gives an empty element, because
            // appendElement skips null text.
            DOMUtils.appendElement(response.getDocumentElement(), elementName, name);
        }
        return response;
    }
}
