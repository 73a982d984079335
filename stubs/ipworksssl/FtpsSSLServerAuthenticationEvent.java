// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsSSLServerAuthenticationEvent extends java.util.EventObject {
  public String certIssuer; public String certSubject; public String status; public boolean accept;
  public FtpsSSLServerAuthenticationEvent(Object source) { super(source); }
}
