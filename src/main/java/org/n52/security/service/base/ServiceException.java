/*
 * Carries an exception code beside its message, and can render both as an OWS exception report for
 * the client. getAsTransferable builds the report with DOMUtils and wraps its serialized XML as a
 * UTF-8 text/xml Transferable.
 */
package org.n52.security.service.base;

import org.n52.security.common.util.DOMUtils;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A failure of a security service that is reported to its caller with an
 * exception code, such as InvalidFormat or ServiceError.
 */
public class ServiceException extends Exception {

    /** The namespace of the exception report. */
    public static final String OWS_NAMESPACE = "http://www.opengis.net/ows/1.1";

    /**
     * This value goes unchanged into the report's exceptionCode attribute, for example
     * InvalidFormat or AuthenticationFailed.
     */
    private final String m_code;

    /**
     * Creates an exception with a message and its code.
     *
     * @param message what went wrong.
     * @param code the exception code.
     */
    public ServiceException(final String message, final String code) {
        super(message);
        m_code = code;
    }

    /**
     * Creates an exception with a message, its code and its cause.
     *
     * @param message what went wrong.
     * @param code the exception code.
     * @param cause the exception that caused it.
     */
    public ServiceException(final String message, final String code, final Throwable cause) {
        super(message, cause);
        m_code = code;
    }

    /**
     * @return the exception report, text/xml, that carries the code and the message.
     */
    public Transferable getAsTransferable() {
        // The prefix is part of the qualified name, and appendElement copies only the namespace
        // URI, so the child names repeat the ows: prefix.
        Document report = DOMUtils.newDocument(OWS_NAMESPACE, "ows:ExceptionReport");
        report.getDocumentElement().setAttribute("version", "1.1.0");
        Element exception = DOMUtils.appendElement(report.getDocumentElement(), "ows:Exception", null);
        exception.setAttribute("exceptionCode", m_code);
        // The text comes from getMessage only; a cause given to the constructor does not appear in
        // the report.
        DOMUtils.appendElement(exception, "ows:ExceptionText", getMessage());
        return TransferableFactory.getInstance().createTextualTransferable("text/xml", DOMUtils.toString(report), "UTF-8");
    }
}
