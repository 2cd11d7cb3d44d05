/*
 * Stand-in for ksoap2-android (SoapSerializationEnvelope): only the members this app calls, plus the two the
 * transport uses. It writes the request SoapObject as a SOAP 1.1 envelope and reads a response envelope: the
 * first element of the Body is the <method>Response, and its first child (<method>Result) is the response,
 * a SoapPrimitive for text or a SoapObject for nested elements. A SOAP Fault is thrown as an IOException.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** True: the parameters are written in the method's namespace, as .NET services expect; false: unqualified. */
    public boolean dotNet;
    /** True: no xsi:type attributes are written on the values. */
    public boolean implicitTypes;

    private SoapObject request;
    private Object response;

    /** Only SOAP 1.1 (VER11) is written, whatever version is given. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /** The content of the response's first child element, or null when there is none. */
    public Object getResponse() {
        return response;
    }

    public String writeRequest() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>")
                .append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        writeProperties(xml, request, !dotNet);
        return xml.append("</").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    private void writeProperties(StringBuilder xml, SoapObject object, boolean unqualified) {
        for (PropertyInfo property : object.properties) {
            Object value = property.getValue();
            xml.append('<').append(property.getName());
            if (unqualified) {
                xml.append(" xmlns=\"\"");
            }
            if (value == null) {
                xml.append(" xsi:nil=\"true\"/>");
                continue;
            }
            if (!implicitTypes && !(value instanceof SoapObject)) {
                String type = property.getType() == String.class || value instanceof String ? "string"
                        : value instanceof Integer ? "int" : value instanceof Boolean ? "boolean" : null;
                if (type != null) {
                    xml.append(" xsi:type=\"xsd:").append(type).append('"');
                }
            }
            xml.append('>');
            if (value instanceof SoapObject) {
                writeProperties(xml, (SoapObject) value, false);
            } else {
                xml.append(escape(value.toString()));
            }
            xml.append("</").append(property.getName()).append('>');
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    public void parseResponse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse errors are thrown, not printed.
            builder.setErrorHandler(new DefaultHandler());
            envelope = builder.parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("no SOAP envelope in the response: " + e.getMessage(), e);
        }
        Element body = firstChild(envelope);
        while (body != null && !"Body".equals(body.getLocalName())) {
            body = nextSibling(body);
        }
        Element answer = body == null ? null : firstChild(body);
        if (answer == null) {
            throw new IOException("empty SOAP body");
        }
        if ("Fault".equals(answer.getLocalName()) && ENV.equals(answer.getNamespaceURI())) {
            Element faultString = firstChild(answer);
            while (faultString != null && !"faultstring".equals(faultString.getLocalName())) {
                faultString = nextSibling(faultString);
            }
            throw new IOException("SOAP fault: " + (faultString == null ? answer.getTextContent() : faultString.getTextContent()));
        }
        Element result = firstChild(answer);
        response = result == null ? null : read(result);
    }

    private static Object read(Element element) {
        Element child = firstChild(element);
        if (child == null) {
            return new SoapPrimitive(element.getTextContent());
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = nextSibling(child)) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static Element firstChild(Node node) {
        Node child = node.getFirstChild();
        while (child != null && !(child instanceof Element)) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    private static Element nextSibling(Node node) {
        Node next = node.getNextSibling();
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }
}
