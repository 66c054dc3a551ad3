// Stand-in for transdroid's TlsSniSocketFactory, a file that no registry serves, written from its callers:
// a layered org.apache.http socket factory that opens TLS with SNI (the host name is sent in the handshake)
// and checks the server's certificate and host name, unless it is told to accept all certificates.
package org.transdroid.daemon.util;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TlsSniSocketFactory implements LayeredSocketFactory {
    private final boolean acceptAllCertificates;

    public TlsSniSocketFactory(boolean acceptAllCertificates) {
        this.acceptAllCertificates = acceptAllCertificates;
    }

    @Override
    public Socket createSocket() throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException, ConnectTimeoutException {
        Socket plain = sock != null ? sock : createSocket();
        if (localAddress != null || localPort > 0)
            plain.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        plain.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        return createSocket(plain, host, port, true);
    }

    @Override
    public Socket createSocket(Socket plain, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ssl = (SSLSocket) context().getSocketFactory().createSocket(plain, host, port, autoClose);
        ssl.startHandshake();
        if (!acceptAllCertificates && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
            ssl.close();
            throw new SSLPeerUnverifiedException("Certificate does not match host name " + host);
        }
        return ssl;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    private SSLContext context() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, acceptAllCertificates ? new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } } : null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
