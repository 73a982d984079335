// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsConnectionStatusEvent extends java.util.EventObject {
  public String connectionEvent; public String description; public int statusCode;
  public HttpsConnectionStatusEvent(Object source) { super(source); }
}
