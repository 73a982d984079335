// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsDirListEvent extends java.util.EventObject {
  public FtpsDirListEvent(Object source) { super(source); }
}
