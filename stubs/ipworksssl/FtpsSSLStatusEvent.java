// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsSSLStatusEvent extends java.util.EventObject {
  public String message;
  public FtpsSSLStatusEvent(Object source) { super(source); }
}
