// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsErrorEvent extends java.util.EventObject {
  public String description; public int errorCode;
  public HttpsErrorEvent(Object source) { super(source); }
}
