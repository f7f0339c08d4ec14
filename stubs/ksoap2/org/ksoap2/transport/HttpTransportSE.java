// Stand-in for ksoap2's HttpTransportSE (the members the app calls): SOAP 1.1 over HTTP. The
// request object is written as XML, POSTed with the SOAPAction header, and the reply's Body is
// parsed into nested SoapObjects.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapObject request = (SoapObject) envelope.bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Body>");
        writeObject(xml, request.getName(), request, request.getNamespace());
        xml.append("</v:Body></v:Envelope>");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        conn.setRequestProperty("SOAPAction", soapAction);
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            envelope.bodyIn = parseBody(buf.toByteArray());
        } finally {
            conn.disconnect();
        }
    }

    private static void writeObject(StringBuilder xml, String name, SoapObject obj, String ns) {
        xml.append('<').append(name);
        if (ns != null) {
            xml.append(" xmlns=\"").append(ns).append('"');
        }
        xml.append('>');
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            Object value = obj.getProperty(i);
            String child = obj.getPropertyName(i);
            if (value instanceof SoapObject) {
                writeObject(xml, child, (SoapObject) value, null);
            } else if (value == null) {
                xml.append('<').append(child).append(" xmlns:i=\"").append(XSI).append("\" i:nil=\"true\"/>");
            } else {
                xml.append('<').append(child).append('>').append(escape(value.toString()))
                        .append("</").append(child).append('>');
            }
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Returns the Body element as a SoapObject whose first property is the operation's reply. */
    private static SoapObject parseBody(byte[] reply) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        } catch (Exception e) {
            throw new IOException("Unparsable SOAP reply: " + e.getMessage(), e);
        }
        Element body = firstChild(doc.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException("SOAP reply has no Body");
        }
        Element first = firstChild(body, null);
        // A Fault makes call() itself throw a plain IOException here. In ksoap2, the fault is
        // parsed into a SoapFault, which is itself an IOException, and is thrown later by
        // getResponse().
        if (first != null && "Fault".equals(first.getLocalName())) {
            Element reason = firstChild(first, "faultstring");
            throw new IOException("SOAP fault: " + (reason == null ? "" : reason.getTextContent()));
        }
        return (SoapObject) toValue(body);
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** An element with children becomes a SoapObject, a leaf its text, a nil element null. */
    private static Object toValue(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        SoapObject obj = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        boolean hasChildren = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                hasChildren = true;
                obj.addProperty(n.getLocalName(), toValue((Element) n));
            }
        }
        if (hasChildren) {
            return obj;
        }
        String text = e.getTextContent();
        // Leaf elements come back as plain Strings in this stub, whereas ksoap2 returns
        // SoapPrimitive objects for them. Code that casts a leaf to SoapPrimitive would fail here.
        return text.isEmpty() ? obj : text;
    }
}
