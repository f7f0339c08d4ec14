/*
 * Supplies TLS sockets to the Apache HTTP client through its own context, built from the
 * platform's trust managers. The key store passed to the constructor goes only to the parent
 * class. Sockets layered over an existing connection also pass the parent's host name verifier
 * before they are returned.
 */
package tw.org.zalbeto.app.android.netreg;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 以系統預設信任的憑證驗證伺服器憑證的 SSLSocketFactory，需 java.security.KeyStore 物件傳入初始化
 */
public class TrustAllSslSocketFactory extends SSLSocketFactory {

	/**
	 * This initializer runs after super(truststore) returns and before the rest of the
	 * constructor, so the context already exists when init is called.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// Throws when the server certificate does not match host, so the socket is returned only
		// after the check passes.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	public TrustAllSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// 使用系統預設的信任憑證來驗證伺服器
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store makes the factory load the platform's default trust store.
		factory.init((KeyStore) null);
		sslContext.init(null, factory.getTrustManagers(), null);
	}

}
