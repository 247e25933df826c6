/*
 * Keeps the users in memory as a Properties map loaded once from the users file, checks passwords
 * against it, and issues unsigned SAML 1.1 authentication assertions as Base64 tickets.
 * getSAMLResponse refuses signing first, then checks the password, then builds the assertion DOM
 * and serializes it. addUser and removeUser change the map and then rewrite the whole file. They,
 * checkPassword and getUserNames are synchronized on the instance, so the map and the file change
 * together. One capabilities object is created up front and shared by every caller.
 */
package org.n52.security.service.was;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.n52.security.authentication.Credential;
import org.n52.security.authentication.SAMLResponse;
import org.n52.security.common.util.DOMUtils;
import org.n52.security.common.util.StringUtils;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.config.ServiceConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The AuthN: knows the users and their passwords, kept in a users file
 * (<code>name=password</code>), and issues SAML 1.1 assertions for them.
 * Settings: <code>usersFile</code>, the users file; <code>admin</code>, the
 * user who may register and remove users.
 */
public class AuthenticationService {

    /** The namespace of SAML 1.1 assertions. */
    public static final String SAML_NAMESPACE = "urn:oasis:names:tc:SAML:1.0:assertion";

    private static Logger sLogger = Logger.getLogger(AuthenticationService.class);

    private final File m_usersFile;
    private final String m_adminName;
    /**
     * The only state shared between requests; after construction it is read and written only
     * inside synchronized methods.
     */
    private final Properties m_users = new Properties();
    /**
     * Built once for version 1.1; getCapabilities ignores its version argument and always returns
     * this object.
     */
    private final AuthenticationServiceCapabilities m_capabilities = new AuthenticationServiceCapabilities("1.1");

    /**
     * Creates the AuthN and loads its users.
     *
     * @param config the AuthN's configuration.
     * @throws IOException if the users file can't be read.
     */
    public AuthenticationService(final ServiceConfig config) throws IOException {
        m_usersFile = config.getFile("usersFile");
        m_adminName = config.getSetting("admin");
        // The file must already exist; a missing or unreadable file makes construction fail with
        // IOException instead of starting with no users.
        InputStream in = new FileInputStream(m_usersFile);
        try {
            m_users.load(in);
        } finally {
            // Closed in finally so that a failure inside load does not leak the stream.
            in.close();
        }
    }

    /**
     * @param version the requested version.
     * @return the capabilities; the same object on every call.
     */
    public AuthenticationServiceCapabilities getCapabilities(final String version) {
        return m_capabilities;
    }

    /**
     * Authenticates a user and issues a SAML 1.1 assertion for the user.
     *
     * @param version the requested version.
     * @param method the authentication method.
     * @param credential the user's name and password.
     * @param signTicket whether the assertion is to be signed; only unsigned tickets are issued.
     * @return the response whose ticket is the Base64 form of the assertion's XML.
     * @throws ServiceException if the name or password is wrong, or a signed ticket is asked for.
     */
    public SAMLResponse getSAMLResponse(final String version, final String method, final Credential credential,
            final boolean signTicket) throws ServiceException {
        // Checked before the password, so a signing request fails with OperationNotSupported even
        // when the credentials are valid.
        if (signTicket) {
            throw new ServiceException("Signed tickets are not supported", "OperationNotSupported");
        }
        if (!checkPassword(credential.getName(), credential.getPassword())) {
            throw new ServiceException("Authentication failed for user " + credential.getName(), "AuthenticationFailed");
        }
        // A new formatter per call, since SimpleDateFormat is not thread-safe. The Z is a literal
        // and the zone is UTC, so 14:05:09 UTC gives ...T14:05:09Z. The same string serves as both
        // IssueInstant and AuthenticationInstant.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        Document assertion = DOMUtils.newDocument(SAML_NAMESPACE, "saml:Assertion");
        Element root = assertion.getDocumentElement();
        root.setAttribute("MajorVersion", "1");
        root.setAttribute("MinorVersion", "1");
        // The underscore makes the ID a valid XML name, since a UUID may begin with a digit.
        root.setAttribute("AssertionID", "_" + UUID.randomUUID());
        root.setAttribute("Issuer", "AuthN");
        root.setAttribute("IssueInstant", now);
        Element statement = DOMUtils.appendElement(root, "saml:AuthenticationStatement", null);
        // The method string from the request is copied in as given.
        statement.setAttribute("AuthenticationMethod", method);
        statement.setAttribute("AuthenticationInstant", now);
        Element subject = DOMUtils.appendElement(statement, "saml:Subject", null);
        DOMUtils.appendElement(subject, "saml:NameIdentifier", credential.getName());
        sLogger.info("Issued a SAML assertion for " + credential.getName());
        // The ticket is the serialized root element, Base64 encoded; clients decode it to read the
        // assertion.
        return new SAMLResponse(StringUtils.encodeBase64(DOMUtils.toString(root)));
    }

    /**
     * @param name a user name.
     * @param password a password.
     * @return whether the user is known and the password is the user's.
     */
    public synchronized boolean checkPassword(final String name, final String password) {
        // A null password never matches. For an unknown name, getProperty returns null, so equals
        // is false.
        return password != null && password.equals(m_users.getProperty(name));
    }

    /**
     * @param credential a user's name and password.
     * @return whether the credential is the admin's.
     */
    public boolean isAdmin(final Credential credential) {
        // The name is compared first, so a name other than the admin's never reaches the password
        // check.
        return m_adminName.equals(credential.getName()) && checkPassword(credential.getName(), credential.getPassword());
    }

    /**
     * Adds a user and writes the users file.
     *
     * @param name the new user's name.
     * @param password the new user's password.
     * @throws ServiceException if the user exists, or the file can't be written.
     */
    public synchronized void addUser(final String name, final String password) throws ServiceException {
        // A duplicate name is refused rather than overwriting the stored password.
        if (m_users.containsKey(name)) {
            throw new ServiceException("User " + name + " exists already", "InvalidParameterValue");
        }
        m_users.setProperty(name, password);
        // The file is rewritten in full from the map after the change.
        storeUsers();
    }

    /**
     * Removes a user and writes the users file.
     *
     * @param name the user's name.
     * @throws ServiceException if there is no such user, or the file can't be written.
     */
    public synchronized void removeUser(final String name) throws ServiceException {
        // remove returns the old value, or null when the name was absent, so one call both checks
        // and removes.
        if (m_users.remove(name) == null) {
            throw new ServiceException("No user " + name, "InvalidParameterValue");
        }
        storeUsers();
    }

    /**
     * @return the names of all users, sorted.
     */
    public synchronized List<String> getUserNames() {
        // Copied into a new list, so sorting it or keeping it does not touch the map.
        List<String> names = new ArrayList<String>(m_users.stringPropertyNames());
        Collections.sort(names);
        return names;
    }

    private void storeUsers() throws ServiceException {
        try {
            OutputStream out = new FileOutputStream(m_usersFile);
            try {
                // Properties.store writes the comment line and a timestamp line, then the
                // name=password pairs in no fixed order, replacing the file's previous contents.
                m_users.store(out, "AuthN users: name=password");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Any IOException, including one from close, becomes a ServiceError that keeps its
            // cause.
            throw new ServiceException("Could not write the users file", "ServiceError", e);
        }
    }
}
