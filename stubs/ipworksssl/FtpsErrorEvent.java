// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsErrorEvent extends java.util.EventObject {
  public int errorCode; public String description;
  public FtpsErrorEvent(Object source) { super(source); }
}
