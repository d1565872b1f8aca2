/*
 * Sends data to a server and downloads it from one over HTTP. The saveAsFile overloads post either
 * a byte array or a file as a single multipart form part and return the OkHttp Response, which the
 * caller must close. load fetches the URL built from the base address and file name and returns
 * the downloaded bytes in a BZByteArrayOutputStream.
 */
package bme.utils.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BZHTTP {
	/**
	 * Name of the form field under which the uploaded content is sent.
	 */
	private static String PARAM_FILE = "package";

	/**
	 * Builds a new client for each call and runs the request synchronously. The response is
	 * returned whatever its HTTP status; only transport failures throw IOException.
	 */
	public static Response saveAsFile(String urlAddress, String fileName, byte[] packageContent) throws IOException {
		OkHttpClient client = new OkHttpClient();

		MediaType MEDIA_TYPE_APK = MediaType.parse("application/xml; charset=utf-8");
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart(PARAM_FILE, fileName, RequestBody.create(MEDIA_TYPE_APK, packageContent))
				.build();

		Request request = new Request.Builder()
				.url(urlAddress)
				.post(requestBody)
				.build();
		return client.newCall(request).execute();
	}	

	public static Response saveAsFile(String urlAddress, String fileName, File file) throws IOException {
		OkHttpClient client = new OkHttpClient();

		MediaType MEDIA_TYPE_APK = MediaType.parse("application/xml; charset=utf-8");
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart(PARAM_FILE, fileName, RequestBody.create(MEDIA_TYPE_APK, file))
				.build();

		Request request = new Request.Builder()
				.url(urlAddress)
				.post(requestBody)
				.build();
		return client.newCall(request).execute();
	}	
	
	/**
	 * The address is formed as urlAddress + "/" + fileName, so "base" and "f.xml" give
	 * "base/f.xml". The returned stream has already been closed by the finally block.
	 */
	public static BZByteArrayOutputStream load(String urlAddress, String fileName) throws IOException {
		BufferedInputStream inputStream = null;
		BZByteArrayOutputStream outputStream = null;
		try {
			URL url = new URL(urlAddress.concat("/").concat(fileName));
			if (url != null) {
				inputStream = new BufferedInputStream(url.openStream());
				outputStream = new BZByteArrayOutputStream();
				byte data[] = new byte[1024];
				int count;
				while ((count = inputStream.read(data, 0, 1024)) != -1) {
					outputStream.write(data, 0, count);
				}
			}
		}finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		return outputStream;
	}
}
