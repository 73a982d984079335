// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsConnectedEvent extends java.util.EventObject {
  public String description; public int statusCode;
  public HttpsConnectedEvent(Object source) { super(source); }
}
