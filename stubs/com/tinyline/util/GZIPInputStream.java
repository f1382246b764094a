/*
 * Stand-in for TinyLine's GZIPInputStream (outside code, not served by a
 * registry): it hands the work on to java.util.zip, which the host JVM of
 * MicroEmulator has. Only the members the client calls.
 */
package com.tinyline.util;

import java.io.IOException;
import java.io.InputStream;

public class GZIPInputStream extends java.util.zip.GZIPInputStream {

    public GZIPInputStream(InputStream in) throws IOException {
        super(in);
    }
}
