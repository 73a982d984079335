// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsSSLStatusEvent extends java.util.EventObject {
  public String message;
  public HttpsSSLStatusEvent(Object source) { super(source); }
}
