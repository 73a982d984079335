// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsSetCookieEvent extends java.util.EventObject {
  public String domain; public String expires; public String name; public String path; public boolean secure; public String value;
  public HttpsSetCookieEvent(Object source) { super(source); }
}
