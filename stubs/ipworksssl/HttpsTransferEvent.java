// Stand-in for the IP*Works SSL event of this name: the fields its listeners read, filled by Https.
package ipworksssl;

public class HttpsTransferEvent extends java.util.EventObject {
  public long bytesTransferred; public int direction; public byte[] text;
  public HttpsTransferEvent(Object source) { super(source); }
}
