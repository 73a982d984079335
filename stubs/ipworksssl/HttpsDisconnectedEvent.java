// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsDisconnectedEvent extends java.util.EventObject {
  public String description; public int statusCode;
  public HttpsDisconnectedEvent(Object source) { super(source); }
}
