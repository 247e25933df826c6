/*
 * Builds and serializes the small XML documents that the service sends back. newDocument makes a
 * document with its root element, appendElement adds children in the parent's namespace, and
 * toString turns a finished node into text. Each call creates its own factory or transformer, so
 * callers share nothing, and any parser or transformer failure surfaces as IllegalStateException.
 */
package org.n52.security.common.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the documents that the AuthN service writes.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    /**
     * Creates a document with a root element of the given name.
     *
     * @param namespace the namespace of the root element, or null for none.
     * @param rootName the qualified name of the root element.
     * @return the new document.
     */
    public static Document newDocument(final String namespace, final String rootName) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            // With a null namespace the root has none, as in the registration responses; with a
            // prefixed name such as ows:ExceptionReport, the prefix stays part of the qualified
            // name.
            document.appendChild(document.createElementNS(namespace, rootName));
            return document;
        } catch (Exception e) {
            throw new IllegalStateException("Could not create a DOM document.", e);
        }
    }

    /**
     * Appends a child element, with the given text if that is not null.
     *
     * @param parent the parent element.
     * @param name the qualified name of the child; it takes the parent's namespace.
     * @param text the text of the child, or null.
     * @return the new child element.
     */
    public static Element appendElement(final Element parent, final String name, final String text) {
        // The child copies the parent's namespace URI but not its prefix, so a name such as
        // ows:Exception has to carry the prefix itself. A null text leaves the element empty, so
        // that attributes and children can be added later.
        Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    /**
     * Serializes a node to XML text.
     *
     * @param node the node to serialize.
     * @return its XML, with an XML declaration for a document.
     */
    public static String toString(final Node node) {
        try {
            StringWriter writer = new StringWriter();
            // A default transformer copies the node as it is; for a Document, the output starts
            // with an XML declaration.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Could not serialize a DOM node.", e);
        }
    }
}
