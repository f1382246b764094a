/*
 * Declares a session contract covering connection settings (host, path, port, headers, timeouts
 * and HTTPS, reconnect and keep-alive flags), key/value and field lookups, and permission checks
 * against native screen segments. canWrite, canDelete and canCreate may throw ProtocolException,
 * while hasAccess and canRead declare no checked exception.
 */
package net.belralia.client;

import net.belralia.shared.ProtocolException;

public interface Session {
    public void setContext(final NavigationManager game);
    public DeviceProfile lookup(final int gatewayHash, final int interactionProfile);
    public int getValue(final int field);
    public void putPair(final String key, final String value);
    public String getName2();
    public void reset();
    /**
     * Sets the https, reconnect and keep-alive flags and a port number in one call.
     */
    public void configure(final boolean https, final boolean reconnect, final boolean keepAlive, final int portB);
    public void setTimeout(final long socketTimeout);
    public void setDelay(final long reconnectDelay);
    public void flush();
    public void setHost(final String host);
    public void setPath(final String path);
    public void setHeader(final String key, final String value);
    public void setPort(final String contentType, final int postTransport);
    public void close3();
    public boolean hasAccess(final int documentType, final NativeScreenSegment context);
    public boolean canRead(final int menuSize, final NativeScreenSegment menu);
    public boolean canWrite(final int menuSize, final NativeScreenSegment menu) throws ProtocolException;
    public boolean canDelete(final int menuSize, final NativeScreenSegment menu) throws ProtocolException;
    public boolean canCreate(final int menuSize, final NativeScreenSegment menu) throws ProtocolException;
    public void setSize(final int cmdId, final long size);
    public String getLabel(final int index);
}
