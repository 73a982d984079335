// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsStatusEvent extends java.util.EventObject {
  public String description; public String HTTPVersion; public int statusCode;
  public HttpsStatusEvent(Object source) { super(source); }
}
