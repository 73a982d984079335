// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsPITrailEvent extends java.util.EventObject {
  public int direction; public String message;
  public FtpsPITrailEvent(Object source) { super(source); }
}
