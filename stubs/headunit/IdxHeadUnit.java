/*
 * Stand-in for the car's head unit on the IDX link (a device that cannot be had). It connects to
 * the phone's IDX port over TLS 1.2 with its own client certificate (headunit.p12 beside this file,
 * made with keytool; CN=HeadUnit), trying again while the phone pairs it, and shows the pairing's
 * verification code as the phone works it out. Once connected it speaks the IDX stand-in's
 * messages through that library: it answers the phone's version request with its own version and
 * the phone's user-data requests from the data it holds, and keeps the phone's version answers and
 * the user data the phone sets, for its user to take.
 */
package headunit;

import com.obsatro.idxlibrary.IDXJSONStream;
import com.obsatro.idxlibrary.IDXMeta;
import com.obsatro.idxlibrary.IDXMetaMethods;
import com.obsatro.idxlibrary.IDXUserData;
import com.obsatro.idxlibrary.IDXUserDataMethods;
import com.obsatro.idxlibrary.types.UserData;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class IdxHeadUnit implements Closeable {
    private static final String KEY_STORE = "stubs/headunit/headunit.p12";
    private static final char[] PASSWORD = "headunit".toCharArray();
    private static final int HANDSHAKE_TIMEOUT_MS = 500;

    private final int mIdxVersion;
    private final SSLContext mSslContext;
    private final X509Certificate mCertificate;
    private volatile X509Certificate mPhoneCertificate;
    private volatile SSLSocket mSocket;
    private volatile boolean mClosed;
    private final IDXJSONStream mStream = new IDXJSONStream(this::send);
    private final IDXMeta mMeta;
    private final IDXUserData mUserData;
    private final Map<Integer, UserData> mData = new ConcurrentHashMap<>();
    private final BlockingQueue<Integer> mPhoneVersions = new LinkedBlockingQueue<>();
    private final BlockingQueue<UserData> mUserDataFromPhone = new LinkedBlockingQueue<>();

    public IdxHeadUnit(int idxVersion) throws Exception {
        mIdxVersion = idxVersion;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        mCertificate = (X509Certificate) keyStore.getCertificate("headunit");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        mSslContext = SSLContext.getInstance("TLSv1.2");
        mSslContext.init(keyManagers.getKeyManagers(), new TrustManager[]{new PhoneTrustManager()}, null);
        mMeta = new IDXMeta(new MetaMethods(), this::send);
        mUserData = new IDXUserData(new UserDataMethods(), this::send);
        mStream.register(mMeta.getHandle());
        mStream.register(mUserData.getHandle());
    }

    public X509Certificate getCertificate() {
        return mCertificate;
    }

    /**
     * The code the head unit shows while the phone pairs it: the first four bytes of the SHA-256 of
     * the phone's certificate and then its own, as an unsigned number, modulo a million, in six
     * digits. Null before the phone has shown its certificate.
     */
    public String verificationCode() throws Exception {
        if (mPhoneCertificate == null) {
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(mPhoneCertificate.getEncoded());
        long number = ByteBuffer.wrap(digest.digest(mCertificate.getEncoded())).getInt() & 0xffffffffL;
        return String.format(Locale.US, "%06d", number % 1000000);
    }

    /**
     * Connects to the port that the phone listens on now, trying again until the phone takes the
     * head unit (pairing it first if need be), the time has passed, or the head unit is closed.
     */
    public boolean connect(IntSupplier port, long timeoutMillis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMillis; !mClosed && System.currentTimeMillis() < end; ) {
            SSLSocket socket = null;
            try {
                socket = (SSLSocket) mSslContext.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port.getAsInt());
                socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                socket.startHandshake();
                socket.setSoTimeout(0);
                mSocket = socket;
                Thread reader = new Thread(this::read, "IDX head unit");
                reader.setDaemon(true);
                reader.start();
                return true;
            } catch (IOException e) {
                closeQuietly(socket);
                Thread.sleep(100);
            }
        }
        return false;
    }

    /** Asks the phone's IDX version; the answer comes to nextPhoneVersion(). */
    public void requestVersion() {
        mMeta.getVersion();
    }

    /** Sets the user data on the phone, and answers the phone's requests for it from now on. */
    public void setUserData(UserData... userDatas) {
        for (UserData userData : userDatas) {
            mData.put(userData.getUserDataId(), userData);
        }
        mUserData.setUserData(userDatas);
    }

    /** The next version the phone told, or null when none comes in time. */
    public Integer nextPhoneVersion(long timeoutMillis) throws InterruptedException {
        return mPhoneVersions.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The next user data the phone set, or null when none comes in time. */
    public UserData nextUserDataFromPhone(long timeoutMillis) throws InterruptedException {
        return mUserDataFromPhone.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        mClosed = true;
        closeQuietly(mSocket);
    }

    private void read() {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = mSocket.getInputStream();
            for (int count; (count = in.read(buffer)) > 0; ) {
                mStream.write(ByteBuffer.wrap(buffer), count);
            }
        } catch (IOException e) {
            // the link ended
        }
        closeQuietly(mSocket);
    }

    private synchronized void send(byte[] message) {
        try {
            mSocket.getOutputStream().write(message);
            mSocket.getOutputStream().flush();
        } catch (IOException | NullPointerException e) {
            closeQuietly(mSocket);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** Takes any phone, and keeps its certificate for the verification code. */
    private final class PhoneTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            mPhoneCertificate = chain[0];
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private final class MetaMethods implements IDXMetaMethods {
        @Override
        public int onMethodGetVersion(int requestId) {
            return mMeta.onResponseGetVersion(requestId, mIdxVersion);
        }

        @Override
        public int onResponseGetVersion(int requestId, int appIdxApiVersion) {
            mPhoneVersions.add(appIdxApiVersion);
            return 0;
        }
    }

    private final class UserDataMethods implements IDXUserDataMethods {
        @Override
        public int onMethodGetUserData(int requestId, int[] userDataIds) {
            List<UserData> userDatas = new ArrayList<>();
            for (int id : userDataIds) {
                if (mData.containsKey(id)) {
                    userDatas.add(mData.get(id));
                }
            }
            return mUserData.onResponseGetUserData(requestId, userDatas.toArray(new UserData[0]));
        }

        @Override
        public int onResponseGetUserData(int requestId, UserData[] userDatas) {
            return 0;
        }

        @Override
        public int onMethodSetUserData(int requestId, UserData[] userDatas) {
            mUserDataFromPhone.addAll(Arrays.asList(userDatas));
            return mUserData.onResponseSetUserData(requestId);
        }

        @Override
        public int onResponseSetUserData(int requestId) {
            return 0;
        }
    }
}
