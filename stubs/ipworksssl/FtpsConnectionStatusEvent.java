// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Ftps.
package ipworksssl;

public class FtpsConnectionStatusEvent extends java.util.EventObject {
  public String connectionEvent; public int statusCode; public String description;
  public FtpsConnectionStatusEvent(Object source) { super(source); }
}
