// Stand-in for ksoap2's SoapEnvelope (the members the app calls): a SOAP 1.1 envelope that
// holds the request object and, after a call, the parsed reply body.
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;

    /** First element of the reply's Body, set by the transport. */
    public SoapObject bodyIn;

    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
