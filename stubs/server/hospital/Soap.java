// Part of the stand-in for the hospital's web services: reads SOAP 1.1 requests and writes replies.
package hospital;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Requests are read by local names: the first element in the Body is the operation, its child
 * elements the parameters. Replies are written on one line in the .NET shape
 * Envelope / Body / OpResponse / OpResult, with no whitespace between elements.
 */
final class Soap {

    private Soap() {
    }

    /** One request; parameter names match without regard to case. */
    static final class Request {
        String op;
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        /** The parameter's text, or "" when it was not sent. */
        String get(String name) {
            return params.getOrDefault(name, "");
        }

        boolean has(String name) {
            return params.containsKey(name);
        }
    }

    static Request parse(byte[] body) throws Exception {
        // newDefaultInstance: the JDK's own parser, whatever parsers the class path offers.
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        for (Element soapBody : children(envelope)) {
            if ("Body".equals(soapBody.getLocalName()) && !children(soapBody).isEmpty()) {
                Element op = children(soapBody).get(0);
                Request r = new Request();
                r.op = op.getLocalName();
                for (Element p : children(op)) {
                    r.params.put(p.getLocalName(), p.getTextContent());
                }
                return r;
            }
        }
        throw new IllegalArgumentException("no operation in the SOAP Body");
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** A reply element: text, child elements, or neither (an empty element, read as "anyType{}"). */
    static final class El {
        final String name;
        String text;
        final List<El> kids = new ArrayList<>();

        El(String name) {
            this.name = name;
        }

        El add(El child) {
            kids.add(child);
            return this;
        }

        El leaf(String name, Object value) {
            El e = new El(name);
            e.text = value == null ? "" : String.valueOf(value);
            return add(e);
        }

        void write(StringBuilder sb) {
            if (kids.isEmpty() && (text == null || text.isEmpty())) {
                sb.append('<').append(name).append("/>");
                return;
            }
            sb.append('<').append(name).append('>');
            if (text != null) {
                sb.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""));
            }
            kids.forEach(k -> k.write(sb));
            sb.append("</").append(name).append('>');
        }
    }

    static El el(String name) {
        return new El(name);
    }

    /** An element with leaves from name, value, name, value... */
    static El row(String name, Object... nameValues) {
        El e = new El(name);
        for (int i = 0; i < nameValues.length; i += 2) {
            e.leaf((String) nameValues[i], nameValues[i + 1]);
        }
        return e;
    }

    /** The reply envelope around the children of result, which become the OpResult's children. */
    static String envelope(String op, El result) {
        StringBuilder sb = new StringBuilder("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><");
        sb.append(op).append("Response xmlns=\"http://tempuri.org/\"><").append(op)
                .append("Result xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        result.kids.forEach(k -> k.write(sb));
        return sb.append("</").append(op).append("Result></").append(op).append("Response></s:Body></s:Envelope>").toString();
    }

    /** A SOAP 1.1 fault, sent with HTTP 500. */
    static String fault(String message) {
        El fault = el("s:Fault").leaf("faultcode", "s:Client").leaf("faultstring", message);
        StringBuilder sb = new StringBuilder("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>");
        fault.write(sb);
        return sb.append("</s:Body></s:Envelope>").toString();
    }
}
