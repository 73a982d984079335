// Part of the IP*Works SSL stand-in: a trust manager that asks the JVM's default trust store and
// then lets the component's SSLServerAuthentication event decide whether the server is accepted.
package ipworksssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Unlike the JDK's default trust manager, which it consults, this lets the decider accept a chain
 * that the default manager rejects, or refuse one that it passes.
 */
class ServerTrust implements X509TrustManager {
  interface Decider {
    boolean decide(String issuer, String subject, String status, boolean accept);
  }

  private final Decider decider;
  private X509TrustManager standard;

  ServerTrust(Decider decider) {
    this.decider = decider;
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init((KeyStore) null);
      standard = (X509TrustManager) tmf.getTrustManagers()[0];
    } catch (Exception e) {
      standard = null;
    }
  }

  SSLContext context() throws Exception {
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, new TrustManager[] { this }, null);
    return ctx;
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    String status = "OK";
    boolean ok = true;
    try {
      if (standard == null)
        throw new CertificateException("no default trust store");
      standard.checkServerTrusted(chain, authType);
    } catch (CertificateException ce) {
      status = ce.getMessage();
      ok = false;
    }
    if (!decider.decide(chain[0].getIssuerX500Principal().getName(),
                        chain[0].getSubjectX500Principal().getName(), status, ok))
      throw new CertificateException("Server certificate rejected: " + status);
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    throw new CertificateException("client side only");
  }

  public X509Certificate[] getAcceptedIssuers() {
    return standard == null ? new X509Certificate[0] : standard.getAcceptedIssuers();
  }
}
