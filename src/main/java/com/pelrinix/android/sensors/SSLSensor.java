package com.pelrinix.android.sensors;

import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.util.encoders.Base64;

public class SSLSensor extends SensorJob {
  private final String[] hosts = new String[] {
      "google.com", "facebook.com", "youtube.com", "yahoo.com", "wikipedia.org",
      "twitter.com", "login.live.com", "amazon.com", "linkedin.com", "google.co.in"
  };

  public SSLSensor(Params params, String runId) {
    super(params, runId);
  }

  @Override
  public String getIdentifier() {
    return "ssl";
  }

  @Override
  public String getSensorDescription() {
    return "SSL certificates grabber";
  }

  @Override
  public Integer getResultSchema() {
    return 1;
  }

  @Override
  public void runSensor(SensorCallback callback) throws Exception {
    Map<String, Object> results = new HashMap<String, Object>();
    Exception failure = null;
    for (String hp : hosts) {
      String[] parts = hp.split(":");
      String host = parts[0];
      int port = parts.length == 1 ? 443 : Integer.parseInt(parts[1]);
      try {
        fetchAndHashCerts(host, port, results);
      } catch (Exception e) {
        // A host that can't be reached leaves the other hosts' certificates in the results.
        failure = e;
      }
    }
    // Only when no host was reached does the scan fail as a whole.
    if (results.isEmpty() && failure != null) {
      throw failure;
    }
    callback.onFinished(results);
  }

  private void fetchAndHashCerts(String host, int port, Map<String, Object> results) throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");

    CertExtractingTrustManager tm = new CertExtractingTrustManager(host, results);

    context.init(null, new TrustManager[] { tm }, null);

    SSLSocketFactory factory = context.getSocketFactory();

    SSLSocket sslSocket = (SSLSocket) factory.createSocket(host, port);
    sslSocket.setSoTimeout(10000);

    sslSocket.startHandshake();
    sslSocket.close();
  }

  /**
   * Records the server's certificate chain for the host, Base64-encoded, so the
   * presented chain can be reported as-is; it performs no validation itself.
   */
  private class CertExtractingTrustManager implements X509TrustManager {

    private String host;
    private Map<String, Object> data;

    public CertExtractingTrustManager(String host, Map<String, Object> data) {
      this.host = host;
      this.data = data;
    }

    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      ;
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      if (chain != null) {
        String[] hashes = new String[chain.length];

        for (int i = 0; i < chain.length; i++) {
          hashes[i] = new String(Base64.encode(chain[i].getEncoded()));
        }
        data.put(host, hashes);
      }
    }
  }
}
