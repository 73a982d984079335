// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsSSLServerAuthenticationEvent extends java.util.EventObject {
  public String certIssuer; public String certSubject; public String status; public boolean accept;
  public HttpsSSLServerAuthenticationEvent(Object source) { super(source); }
}
