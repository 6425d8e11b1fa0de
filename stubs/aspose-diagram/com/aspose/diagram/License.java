/*
 * Stand-in for com.aspose.diagram.License of Aspose.Diagram for Java, the commercial converter
 * library that VisioOldFormatsConverter loads from lib/ under the server root. Written from that
 * caller alone: it takes a licence stream and never reports a licence as set, so the converter's
 * licence check refuses every conversion.
 */
package com.aspose.diagram;

import java.io.InputStream;

public class License {

    public License() {
    }

    public void setLicense(InputStream stream) {
    }

    public static boolean isLicenseSet() {
        return false;
    }
}
