// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsHeaderEvent extends java.util.EventObject {
  public String field; public String value;
  public HttpsHeaderEvent(Object source) { super(source); }
}
