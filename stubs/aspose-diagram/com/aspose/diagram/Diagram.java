/*
 * Stand-in for com.aspose.diagram.Diagram of Aspose.Diagram for Java, the commercial converter
 * library that VisioOldFormatsConverter loads from lib/ under the server root. Written from that
 * caller alone: it cannot read old Visio formats, so saving always fails.
 */
package com.aspose.diagram;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Diagram {

    public Diagram(InputStream stream) {
    }

    public void save(OutputStream stream, int format) throws IOException {
        throw new IOException("stand-in: old Visio formats cannot be converted");
    }
}
