// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsStartTransferEvent extends java.util.EventObject {
  public int direction;
  public HttpsStartTransferEvent(Object source) { super(source); }
}
