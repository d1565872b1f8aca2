package bme.utils.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Dropbox account of the app: the stored OAuth 2 token, linking through the SDK's Auth
 * activity, and API clients.
 *
 * The API host is Dropbox's own unless the system property "dropbox.host" names another one on
 * this machine (for example "127.0.0.1:8089" for the stand-in server); that host serves the API,
 * content and web requests over plain HTTP, and linking an account there is a plain stand-in for the
 * sign-in.
 */
public class BZDropbox {

	private static final String PREFERENCES_NAME = "dropbox";
	private static final String ACCESS_TOKEN_KEY = "access-token";
	private static final String CLIENT_IDENTIFIER = "budget-android";
	private static final String HOST_PROPERTY = "dropbox.host";

	/**
	 * The app key Dropbox issues for the registered API app; AuthActivity in the manifest must
	 * carry the scheme "db-" plus this key. None is set here, so linking fails and is only logged.
	 */
	private static final String APP_KEY = "";

	/**
	 * The stored token. When none is stored, a token returned by a finished Auth activity is stored
	 * and returned. Null or "" means no linked account.
	 */
	public static String getAccessToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String accessToken = preferences.getString(ACCESS_TOKEN_KEY, null);
		if (accessToken == null || accessToken.isEmpty()) {
			String authToken = Auth.getOAuth2Token();
			if (authToken != null && !authToken.isEmpty()) {
				writeAccessToken(context, authToken);
				accessToken = authToken;
			}
		}
		return accessToken;
	}

	/**
	 * Returns the token, or starts linking an account and returns null; the token of the linked
	 * account is stored by the next getAccessToken after the Auth activity returns.
	 */
	public static String getAccessTokenOrAuth(Context context) {
		String accessToken = getAccessToken(context);
		if (accessToken != null && !accessToken.isEmpty()) {
			return accessToken;
		}
		String host = System.getProperty(HOST_PROPERTY);
		if (host != null && !host.isEmpty()) {
			// Sign-in stand-in: the stand-in server takes any token, so linking stores one at once.
			writeAccessToken(context, "stand-in-" + UUID.randomUUID());
			return getAccessToken(context);
		}
		try {
			Auth.startOAuth2Authentication(context, APP_KEY);
		} catch (IllegalStateException e) {
			// No Auth activity for the app key in the manifest.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * "" unlinks the account.
	 */
	public static void writeAccessToken(Context context, String accessToken) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		preferences.edit().putString(ACCESS_TOKEN_KEY, accessToken).commit();
	}

	/**
	 * Null without a token.
	 */
	public static DbxClientV2 getClient(String accessToken) {
		if (accessToken == null || accessToken.isEmpty()) {
			return null;
		}
		String host = System.getProperty(HOST_PROPERTY);
		if (host == null || host.isEmpty()) {
			return new DbxClientV2(DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER).build(), accessToken);
		}
		final HttpUrl target = HttpUrl.get("http://" + host);
		DbxRequestConfig config = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER)
				.withHttpRequestor(new OkHttp3Requestor(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						// The SDK always asks for https:// and takes no port; the stand-in answers http:// on its port.
						Request request = chain.request();
						HttpUrl url = request.url().newBuilder().scheme("http").host(target.host()).port(target.port()).build();
						return chain.proceed(request.newBuilder().url(url).build());
					}
				}).build()))
				.build();
		return new DbxClientV2(config, accessToken, new DbxHost(target.host(), target.host(), target.host(), target.host()));
	}

}
