package hds.hitrack.dfmon;

/** A port name "host[:port]" split into its address and port (the default when none is given). */
final class IpAddressPort {
  String ipAddress;
  int port;

  IpAddressPort(String spec, int defaultPort) {
    spec = spec.trim();
    int colon = spec.lastIndexOf(':');
    if (colon < 0 || spec.indexOf(':') != colon) {
      ipAddress = spec;
      port = defaultPort;
    } else {
      ipAddress = spec.substring(0, colon);
      port = Integer.parseInt(spec.substring(colon + 1).trim());
    }
  }
}
