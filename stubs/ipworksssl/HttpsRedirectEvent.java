// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsRedirectEvent extends java.util.EventObject {
  public boolean accept; public String location;
  public HttpsRedirectEvent(Object source) { super(source); }
}
