// Stand-in for ksoap2's SoapSerializationEnvelope (the members the app calls).
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Requests are always written in the .NET form (unqualified child elements). */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The result element: the first child of the Body's first element. */
    public Object getResponse() throws IOException {
        Object reply = bodyIn == null || bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
        if (!(reply instanceof SoapObject) || ((SoapObject) reply).getPropertyCount() == 0) {
            throw new IOException("No response in SOAP body");
        }
        return ((SoapObject) reply).getProperty(0);
    }
}
