// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsStartTransferEvent extends java.util.EventObject {
  public int direction;
  public FtpsStartTransferEvent(Object source) { super(source); }
}
