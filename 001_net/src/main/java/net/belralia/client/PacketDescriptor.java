package net.belralia.client;

/**
 * Holds the settings for one endpoint: host, port, label, TLS, compression, timeout and enabled
 * state.
 */
public final class PacketDescriptor {
    public String host;
    public int port;
    public String label;
    public boolean tls;
    public boolean compressed;
    public int timeout;
    public boolean enabled;

    public PacketDescriptor() {}

    /**
     * The four factories differ only in the compressed and tlsOnly arguments they pass to the
     * private constructor.
     */
    public static PacketDescriptor create(String host, int port, String label, boolean tls, int timeout, boolean enabled) {
        return new PacketDescriptor(host, port, label, tls, false, false, timeout, enabled);
    }

    public static PacketDescriptor createCompressed(String host, int port, String label, boolean tls, int timeout, boolean enabled) {
        return new PacketDescriptor(host, port, label, tls, true, false, timeout, enabled);
    }

    public static PacketDescriptor createTlsOnly(String host, int port, String label, boolean tls, int timeout, boolean enabled) {
        return new PacketDescriptor(host, port, label, tls, false, true, timeout, enabled);
    }

    public static PacketDescriptor createTlsCompressed(String host, int port, String label, boolean tls, int timeout, boolean enabled) {
        return new PacketDescriptor(host, port, label, tls, true, true, timeout, enabled);
    }

    // tlsOnly is accepted but not stored
    private PacketDescriptor(String host, int port, String label, boolean tls, boolean compressed, boolean tlsOnly, int timeout, boolean enabled) {
        this.host = host;
        this.port = port;
        // A null label is stored as an empty string.
        this.label = label != null ? label : "";
        this.tls = tls;
        this.compressed = compressed;
        this.timeout = timeout;
        this.enabled = enabled;
    }
}
