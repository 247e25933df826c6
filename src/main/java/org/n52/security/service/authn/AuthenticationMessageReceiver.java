/*
 * Sends each SOAP call of the AuthN service to the public method of the service object that has
 * the operation's name, then builds the reply envelope from what that method returns. A Document
 * result goes into the body as its root element; any other result becomes the text of an element
 * named after the operation plus Response. Exceptions thrown by the method are turned into an
 * AxisFault built from the method's own exception.
 */
package org.n52.security.service.authn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.axis2.util.XMLUtils;
import org.w3c.dom.Document;

/**
 * Axis2 message receiver of the {@link AuthenticationSoapService}: calls the
 * method of the dispatched operation, and puts what it returns into the
 * response body. A method with no parameter reads the envelope from its
 * message context; a method with a Document parameter gets the body element
 * as a Document.
 */
public class AuthenticationMessageReceiver extends AbstractInOutMessageReceiver {

    /**
     * Invokes the operation's method of the service object.
     *
     * @param inMessage the request.
     * @param outMessage the response; its envelope is set here.
     * @throws AxisFault if the method fails, with the failure's message.
     */
    @Override
    public void invokeBusinessLogic(final MessageContext inMessage, final MessageContext outMessage) throws AxisFault {
        String name = inMessage.getAxisOperation().getName().getLocalPart();
        SOAPEnvelope request = inMessage.getEnvelope();
        try {
            Object service = getTheImplementationObject(inMessage);
            Method method = null;
            // When several public methods share the name, the last one found wins, so overloads
            // are not told apart; inherited public methods, such as those of Object, are searched
            // as well.
            for (Method candidate : service.getClass().getMethods()) {
                if (candidate.getName().equals(name)) {
                    method = candidate;
                }
            }
            Object result;
            // The parameter count alone decides how the request is passed in; any method with
            // parameters is called with a single Document.
            if (method.getParameterTypes().length == 0) {
                // The method takes the envelope's first element to be the Body.
                if (request.getHeader() != null) {
                    // Without this step, a request that has a SOAP header would put the Header,
                    // not the Body, first in the envelope.
                    request.getHeader().detach();
                }
                result = method.invoke(service);
            } else {
                // Only the body's first child element is converted, so further body elements never
                // reach the method; the method receives the owner document of the converted
                // element.
                result = method.invoke(service, XMLUtils.toDOM(request.getBody().getFirstElement()).getOwnerDocument());
            }
            SOAPFactory factory = getSOAPFactory(inMessage);
            SOAPEnvelope response = factory.getDefaultEnvelope();
            if (result instanceof Document) {
                response.getBody().addChild(XMLUtils.toOM(((Document) result).getDocumentElement()));
            } else {
                // A null namespace gives an unqualified element. String.valueOf turns a null
                // result into the text "null"; for example, an operation named X that returns
                // Boolean.TRUE gives an XResponse element with the text true.
                OMElement element = factory.createOMElement(name + "Response", null);
                element.setText(String.valueOf(result));
                response.getBody().addChild(element);
            }
            outMessage.setEnvelope(response);
        } catch (InvocationTargetException e) {
            // Reflection wraps the method's own exception, and unwrapping it keeps that
            // exception's message, such as a ServiceException's text, in the fault.
            throw AxisFault.makeFault(e.getCause());
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }
}
