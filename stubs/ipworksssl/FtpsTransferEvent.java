// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsTransferEvent extends java.util.EventObject {
  public long bytesTransferred;
  public FtpsTransferEvent(Object source) { super(source); }
}
