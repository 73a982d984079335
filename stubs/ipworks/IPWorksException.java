// Stand-in for the IP*Works exception: a message and an error code.
package ipworks;

public class IPWorksException extends Exception {
  private final int code;

  public IPWorksException(String message) {
    this(0, message);
  }

  public IPWorksException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
