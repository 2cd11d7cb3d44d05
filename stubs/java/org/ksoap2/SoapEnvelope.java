/* Stand-in for ksoap2-android (SoapEnvelope): only the version constant this app names; SOAP 1.1 is what is written. */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
}
