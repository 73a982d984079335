// Stand-in for the IP*Works SSL exception: a checked exception with an error code and message.
package ipworksssl;

public class IPWorksSSLException extends Exception {
  private int code;

  public IPWorksSSLException(String message) { super(message); }

  public IPWorksSSLException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() { return code; }
}
