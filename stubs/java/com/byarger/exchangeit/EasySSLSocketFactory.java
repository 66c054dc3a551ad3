// Stand-in for EasySSLSocketFactory, a snippet that no registry serves, written from its callers: an
// org.apache.http socket factory for TLS that trusts the certificates of the given KeyStore.
package com.byarger.exchangeit;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

public class EasySSLSocketFactory implements LayeredSocketFactory {
    private final SSLSocketFactory factory;

    public EasySSLSocketFactory(KeyStore trustStore) {
        try {
            factory = new SSLSocketFactory(trustStore);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException, ConnectTimeoutException {
        return factory.connectSocket(sock, host, port, localAddress, localPort, params);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public boolean isSecure(Socket sock) {
        return factory.isSecure(sock);
    }
}
