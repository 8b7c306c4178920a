package team.sls.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.digest.base.SHA256Digest;
import team.sls.tlv.Base64Encoder;

/**
 * Класс для создания SSLSocketFactory, расширяющий возможности
 * стандартного SSLSocketFactory. Допоняет стандартный класс
 * возможностью использовать свое хранилище сертификатов и
 * возможностью пиннинга сертификата.
 */

public class SslSocketFactoryBuilder {
    // Специальный класс TrustManager, который помимо
    // обычной проверки по умолчанию проверяет пиннинг
    // сертификата
    private static class PinningTrustManager implements X509TrustManager {
        /**
         * The delegate performs the standard chain validation. This class only adds the pin check
         * in front of it.
         */
        private X509TrustManager delegate;
        private String pinnedKey;
        
        PinningTrustManager(X509TrustManager delegate, String pinnedKey) {
            this.delegate = delegate;
            this.pinnedKey = pinnedKey;
        }
        
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client certificates are validated without any pin check.
            delegate.checkClientTrusted(chain, authType);
        }
        
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            SHA256Digest digest = new SHA256Digest();
            // Only the last certificate in the chain is hashed. An empty chain throws
            // ArrayIndexOutOfBoundsException here rather than a CertificateException.
            byte []certExportedForm = chain[chain.length - 1].getEncoded();
            // The comparison is an exact string match against the Base64 of the SHA-256 of the DER
            // bytes.
            ApduCommand.check(new Base64Encoder().encode(digest.digest(ByteString.of(certExportedForm))).equals(pinnedKey), "No pined key in chain");
            // The pin is checked first, and the standard validation must also pass.
            delegate.checkServerTrusted(chain, authType);
        }
        
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }
    
    // Класс SSLSocketFactory с возможностью определения
    // наборов шифров для TLS. Имеет ограниченную
    // функциональность, т.к. берет новые подключения только с
    // указанными наборами шифров. НЕ ИСПОЛЬЗУЙТЕ БЕЗ НАДОБНОСТИ!!!
    private static class CipherSuiteSocketFactory extends SSLSocketFactory {
        private final String[] cipherSuites;
        private final SSLSocketFactory delegate;
        
        CipherSuiteSocketFactory(SSLSocketFactory delegate, String []cipherSuites) {
            this.cipherSuites = cipherSuites;
            this.delegate = delegate;
        }
        
        /**
         * setEnabledCipherSuites throws IllegalArgumentException for a suite the socket does not
         * support, so no socket is returned in that case.
         */
        private Socket applyCipherSuites(SSLSocket socket) {
            socket.setEnabledCipherSuites(cipherSuites);
            return socket;
        }
        
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return applyCipherSuites((SSLSocket)delegate.createSocket(host, port));
        }
        
        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return applyCipherSuites((SSLSocket)delegate.createSocket(host, port, localHost, localPort));
        }
        
        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return applyCipherSuites((SSLSocket)delegate.createSocket(host, port));
        }
        
        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return applyCipherSuites((SSLSocket)delegate.createSocket(address, port, localAddress, localPort));
        }
        
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Sockets layered over an existing connection get the same restricted suites.
            return applyCipherSuites((SSLSocket)delegate.createSocket(socket, host, port, autoClose));
        }
        
        @Override
        public String[] getDefaultCipherSuites() {
            // The advertised lists still come from the delegate, not from the restricted set.
            return delegate.getDefaultCipherSuites();
        }
        
        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }
    
    // SSLSocketFactory заданного формата (набор шифров)
    // Если не установлено, то будет использоваться тот, что
    // определен по умолчанию
    private String []cipherSuites = null;
    
    // Хранилище сертификатов
    private KeyStore keyStore = null;
    
    // хеш для пиннинга (SHA-256 от сертификата в формате X509 в DER-кодировке и закодированное в Base64)
    private String pinnedKey = null;

    /**
     * Функция, при помощи которой создается TrustManager
     * для SSL, но в отличие от стандартной, помимо проверки
     * по умолчанию, выполняет проверку пиннинга.
     * 
     * @param ks      хранилище сертификатов для проверки
     * @param pinned  закодированный в Base64 SHA-256-хеш DER-кодированного сертификата X509 на который идет пиннинг
     * @return кастомный TrustManager, который проверяет пиннинг и, в случае успеха, проверку по умолчанию
     */
    private static TrustManager[] createPinningTrustManagers(KeyStore ks, String pinned) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManager []trustManagers = getDefaultTrustManagers(ks);

        X509TrustManager trustManager = null;
        // Only the first X509TrustManager is kept, and any others are dropped.
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager)tm;
                break;
            }
        }
        ApduCommand.check(trustManager != null, "x509 Trust Managers not found!");

        return new TrustManager[]{new PinningTrustManager(trustManager, pinned)};
    }

    /**
     * Функция, при помощи которой создается стандартный
     * TrustManager для SSL. Возвращает дефолтный TrustManager
     * 
     * @param ks хранилище сертификатов для проверки
     * @return стнадартный TrustManager
     */
    private static TrustManager[] getDefaultTrustManagers(KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        
        // A null keystore makes the factory use the platform's default trust store.
        trustManagerFactory.init(ks);
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Создает SSLContext для отправки HTTPS запросов на сервер с
     * дополнительными проверками (хранилище сертификатов и SSL pinning)
     * 
     * @return созданный SSLContext или null при ошибке
     */
    public SSLContext createSslContext() {
        try {
            // разный TrustManager в зависимости от наличия пина
            TrustManager []trustManagers = pinnedKey == null ? getDefaultTrustManagers(keyStore) : createPinningTrustManagers(keyStore, pinnedKey);
    
            // "TLS" - неопределенный протокол
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented.
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext;
            
        } catch (Throwable e) {
            // Any failure is reported through ApduCommand.error, after which the method returns
            // null.
            ApduCommand.error(e.toString());
            return null;
        }
    }
    
    /**
     * Leaving the keystore null selects the platform default trust store.
     */
    public SslSocketFactoryBuilder setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
        return this;
    }
    
    /**
     * Функция, которая возраващает фабрику сокетов SSL
     * 
     * @return фабрика SSL сокетов
     */
    public SSLSocketFactory build() {
        try {
            // If the context could not be created, the null dereference is caught below, and build
            // also returns null.
            SSLSocketFactory factory = createSslContext().getSocketFactory();
            // Without configured cipher suites, the plain factory is returned unwrapped.
            return cipherSuites != null ? new CipherSuiteSocketFactory(factory, cipherSuites) : factory;
        } catch (Throwable e) {
            ApduCommand.error(e.toString());
            return null;
        }
    }
}
