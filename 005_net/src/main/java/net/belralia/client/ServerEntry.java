package net.belralia.client;

public final class ServerEntry {

  public String host;

  public int port;

  public String label;

  public boolean secure;

  public boolean proxy;

  public int timeout;

  public boolean enabled;

  public ServerEntry() {}

  public static ServerEntry of(
    String host,
    int port,
    String label,
    boolean secure,
    int timeout,
    boolean enabled
  ) {
    return new ServerEntry(host, port, label, secure, false, false, timeout, enabled);
  }

  public static ServerEntry ofSecure(
    String host,
    int port,
    String label,
    boolean secure,
    int timeout,
    boolean enabled
  ) {
    return new ServerEntry(host, port, label, secure, true, false, timeout, enabled);
  }

  public static ServerEntry ofProxy(
    String host,
    int port,
    String label,
    boolean secure,
    int timeout,
    boolean enabled
  ) {
    return new ServerEntry(host, port, label, secure, false, true, timeout, enabled);
  }

  public static ServerEntry ofSecureProxy(
    String host,
    int port,
    String label,
    boolean secure,
    int timeout,
    boolean enabled
  ) {
    return new ServerEntry(host, port, label, secure, true, true, timeout, enabled);
  }

  // the alternate flag is accepted but not stored
  private ServerEntry(
    String host,
    int port,
    String label,
    boolean secure,
    boolean proxy,
    boolean alternate,
    int timeout,
    boolean enabled
  ) {
    this.host = host;
    this.port = port;
    this.label = label != null ? label : "";
    this.secure = secure;
    this.proxy = proxy;
    this.timeout = timeout;
    this.enabled = enabled;
  }
}
