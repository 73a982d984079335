// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsEndTransferEvent extends java.util.EventObject {
  public int direction;
  public FtpsEndTransferEvent(Object source) { super(source); }
}
