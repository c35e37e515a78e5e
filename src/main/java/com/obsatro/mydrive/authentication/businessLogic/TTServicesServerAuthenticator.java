package com.obsatro.mydrive.authentication.businessLogic;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.authentication.model.DuplicatedEmailException;
import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.authentication.model.InvalidEmailException;
import com.obsatro.mydrive.authentication.model.TTServicesServerErrorException;
import com.obsatro.mydrive.authentication.model.TTUpdateServicesServerErrorException;
import com.obsatro.mydrive.connections.connection.CertificateCache;
import com.obsatro.mydrive.connections.connection.CustomTrustManager;
import com.obsatro.mydrive.connections.connection.DirectSslConnection;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.xml.home.createaccount.CreateAccount;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Responsible for authenticating TomTom Services user.
 */
public class TTServicesServerAuthenticator {

    private static final String LOGIN_ENDPOINT = "mobile/auth/login";
    private static final String CREATE_ACCOUNT_ENDPOINT = "mobile/user";
    private static final String LOGIN_USERNAME_PARAMETER_KEY = "username";
    private static final String LOGIN_PASSWORD_PARAMETER_KEY = "password";
    /**
     * Media type of the create-account XML body.
     */
    private static final String REQUEST_MEDIA_TYPE = "Application/atom+xml; charset=utf-8";

    /**
     * When non-null, this takes precedence over the tomtom_services_url resource in getHost().
     */
    private static String BASE_URL;

    /**
     * Timeouts are in seconds, as applied in getOkHttpClient.
     */
    private static final int CONNECT_TIMEOUT = 10;
    private static final int NETWORK_WRITE_TIMEOUT = 10;
    private static final int NETWORK_READ_TIMEOUT = 30;

    /**
     * Authenticates the given user against the TomTom Services server.
     *
     * @param context    The application {@link Context}
     * @param accountName The username for the account.
     * @param password    The password for the account.
     * @return The authentication token retrieved.
     * @throws IOException                               If a network error occurs.
     * @throws InvalidCredentialsException               When the credentials are rejected by the server.
     * @throws TTUpdateServicesServerErrorException      When an update is needed in order to access the server.
     * @throws TTServicesServerErrorException            When an unknown error occurs.
     * @throws NoSuchAlgorithmException                  When a required algorithm cannot be found.
     * @throws KeyManagementException                    When the security keys cannot be processed.
     * @throws CustomTrustManager.TrustManagerInitializationException When it was not possible to initialize the trusted certificate manager.
     * @throws CertificateException                      When there is a problem with the server certificate.
     */
    @NonNull
    public static String login(@NonNull final Context context, @NonNull final String accountName, @NonNull final String password)
            throws IOException, InvalidCredentialsException, TTUpdateServicesServerErrorException, TTServicesServerErrorException, NoSuchAlgorithmException, KeyManagementException, CustomTrustManager.TrustManagerInitializationException, CertificateException {

        // The returned "token" is the response's Set-Cookie values serialized into one String, not
        // a field from the response body.
        String serializedCookies;

        final OkHttpClient client = getOkHttpClient(context);
        final RequestBody requestForm = new FormBody.Builder()
                .add(LOGIN_USERNAME_PARAMETER_KEY, accountName)
                .add(LOGIN_PASSWORD_PARAMETER_KEY, password)
                .build();

        final Request request = new Request.Builder()
                .url(getLoginUrl(context))
                .post(requestForm)
                .build();

        // try-with-resources closes the response on every path, including the status codes that
        // throw.
        try (final Response response = client.newCall(request).execute()) {
            // Cookies are serialized before the status check. They are returned only on 201, and
            // any other status throws and discards them.
            serializedCookies = StringSerializer.toString(getHttpCookies(response));

            // Only 201 Created counts as success. A 200 falls to default and surfaces as an
            // IOException.
            switch (response.code()) {
                case HttpURLConnection.HTTP_CREATED:
                    // Nothing to do
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new InvalidCredentialsException("Invalid user/password combinations or unknown user id");
                case HttpURLConnection.HTTP_BAD_METHOD:
                    throw new TTServicesServerErrorException("Login request not allowed: firewall misconfiguration or client error by calling the wrong method");
                case HttpURLConnection.HTTP_GONE:
                    // 410 is mapped to its own exception so callers can tell "update required"
                    // apart from other server errors.
                    throw new TTUpdateServicesServerErrorException("Failed to Complete Request. Server Replied with 410: An update may be needed to continue using this service");
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new TTServicesServerErrorException("Unspecified error: INTERNAL_SERVER_ERROR");
                default:
                    throw new IOException("Unspecified network error");
            }
        }

        return serializedCookies;
    }

    /**
     * Retrieve the array list of all http cookies of a http response. Each item of this array corresponds to
     * one cookie.
     *
     * @param pResponse Http response containing the cookies.
     */
    private static ArrayList<String> getHttpCookies(final Response pResponse) {
        // Returns one entry per Set-Cookie header, in order. With no such headers the list is
        // empty and the serialized token holds no cookies.
        final List<String> cookiesStrings = pResponse.headers("Set-Cookie");
        // The headers are copied into an ArrayList, the type getHttpCookiesFromStrings accepts.
        final ArrayList<String> cookies = new ArrayList<>(cookiesStrings.size());
        cookies.addAll(cookiesStrings);
        return cookies;
    }

    /**
     * Process a cookie string of an http response and retrieve the list of all the {@link HttpCookie} ready
     * to use.
     *
     * @param cookiesStrings Every cookie of an http response, each cookie represented by a string.
     */
    public static ArrayList<HttpCookie> getHttpCookiesFromStrings(final ArrayList<String> cookiesStrings) {
        // The capacity is only a hint, because one string can yield several cookies.
        final ArrayList<HttpCookie> cookies = new ArrayList<>(cookiesStrings.size());

        for (final String cookieString : cookiesStrings) {
            // HttpCookie.parse can return more than one cookie for a single header string. It
            // throws IllegalArgumentException on malformed syntax and NullPointerException on a
            // null entry.
            cookies.addAll(HttpCookie.parse(cookieString));
        }

        return cookies;
    }

    /**
     * Tries to create an account in the TomTom Services server with the given credentials.
     *
     * @param appContext    The application {@link Context}
     * @param userCredentials The {@link UserCredentials} object containing the account data.
     * @throws CustomTrustManager.TrustManagerInitializationException When it was not possible to initialize the trusted certificate manager.
     * @throws NoSuchAlgorithmException            When a required algorithm cannot be found.
     * @throws KeyManagementException              When the security keys cannot be processed.
     * @throws IOException                         If a network error occurs.
     * @throws InvalidEmailException               When the given email was malformed.
     * @throws DuplicatedEmailException            When the given email was already used.
     * @throws TTServicesServerErrorException      When an unknown error occurs.
     * @throws ParseException                      If an error occurs while parsing the XML.
     * @throws CertificateException                When there is a problem with the server certificate.
     */
    public static void createAccount(@NonNull final Context appContext, @NonNull final UserCredentials userCredentials)
            throws CustomTrustManager.TrustManagerInitializationException, NoSuchAlgorithmException, KeyManagementException,
            ParseException, IOException,
            InvalidEmailException, DuplicatedEmailException, TTServicesServerErrorException, CertificateException {

        final OkHttpClient client = getOkHttpClient(appContext);
        // okhttp3 MediaType.parse returns null for a string it cannot parse.
        final MediaType XML = MediaType.parse(REQUEST_MEDIA_TYPE);
        final String body = createXml(userCredentials);

        final Request request = new Request.Builder()
                .url(getCreateAccountUrl(appContext))
                .post(RequestBody.create(XML, body))
                .build();

        try (final Response response = client.newCall(request).execute()) {

            // Only 201 Created counts as success. 400 means the server rejected the email format,
            // and 409 means the email is already registered.
            switch (response.code()) {
                case HttpURLConnection.HTTP_CREATED:
                    // Nothing to do
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    throw new InvalidEmailException("ATOM parse error, invalid email format");
                case HttpURLConnection.HTTP_CONFLICT:
                    throw new DuplicatedEmailException("Contact already exists");
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new TTServicesServerErrorException("Unspecified error: INTERNAL_SERVER_ERROR");
                default:
                    throw new IOException("Unspecified network error");
            }
        }
    }

    /**
     * Initialize the certificate cache, ssl context and return a custom {@link OkHttpClient}.
     *
     * @param context The application {@link Context}
     */
    @NonNull
    private static OkHttpClient getOkHttpClient(@NonNull final Context context) throws NoSuchAlgorithmException, CustomTrustManager.TrustManagerInitializationException, KeyManagementException, CertificateException {
        // A new SSL context and client are built on every call. TLS trust comes from the
        // certificate CertificateCache supplies, through DirectSslConnection.
        final SSLContext sslContext = DirectSslConnection.initializeSslContext(CertificateCache.getTomTomCertificate(context));
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        // retryOnConnectionFailure(false) stops OkHttp from silently re-attempting the POST after
        // a connection failure. The failure reaches the caller as an IOException instead.
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(NETWORK_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(NETWORK_READ_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followSslRedirects(true)
                .build();
    }

    @NonNull
    private static String getLoginUrl(@NonNull final Context context) {
        // The host and endpoint are joined with no separator, so the host must end with '/'. For
        // example, "svc/" gives "svc/mobile/auth/login".
        return getHost(context) + LOGIN_ENDPOINT;
    }

    @NonNull
    private static String getCreateAccountUrl(@NonNull final Context context) {
        return getHost(context) + CREATE_ACCOUNT_ENDPOINT;
    }

    @NonNull
    public static String getHost(@NonNull final Context context) {
        // BASE_URL wins when set, otherwise the host comes from the tomtom_services_url resource.
        return BASE_URL != null ? BASE_URL : context.getResources().getString(R.string.tomtom_services_url);
    }

    /**
     * A ParseException from building or serializing CreateAccount propagates out of createAccount.
     */
    private static String createXml(@NonNull final UserCredentials accountDetails) throws ParseException {
        return new CreateAccount(accountDetails).toXml();
    }
}
