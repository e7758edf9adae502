/*
 * Sends POST requests over HttpURLConnection and returns the response body as UTF-8 text through
 * Utils.readAll. httpPost encodes a map as a urlencoded form and lets an IOException reach the
 * caller. httpPostFileUpload writes a two-part multipart body, a version field and then the file's
 * bytes, and turns any IOException into a logged null result. Both disconnect in a finally block
 * once the body has been read or the call has failed.
 */
package com.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP POSTs to the account server: a form, and a multipart file upload.
 */
public class HttpRequest {
	/**
	 * Separates the parts of the multipart body, so it must not occur inside the version text or
	 * the file's bytes, or the server would split the body at the wrong place.
	 */
	private static final String BOUNDARY = "----ZenanoBoundary7d93b2";

	/** Posts params as a form and returns the body. */
	public static String httpPost(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Pairs are joined with '&' in the map's iteration order, so {a=1, b=x y} gives
		// "a=1&b=x+y" because URLEncoder turns a space into '+'.
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// A null value is sent as an empty value, "key=", not as the text "null".
			String value = e.getValue() == null ? "" : e.getValue();
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			// Reading the response completes the request, and a non-2xx status makes
			// getInputStream throw an IOException that goes to the caller.
			return Utils.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/** Uploads the file as fileName with the app's version; returns the body, or null. */
	public static String httpPostFileUpload(String url, String filePath, String fileName, String version) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				OutputStream os = conn.getOutputStream();
				// Each part opens with "--" plus the boundary, then its headers and a blank line.
				// The file part's headers end here, and the file bytes are streamed directly after
				// them.
				os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"version\"\r\n\r\n"
						+ version + "\r\n--" + BOUNDARY
						+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// A missing file throws FileNotFoundException, which is an IOException, so the
				// method returns null.
				InputStream is = new FileInputStream(new File(filePath));
				Utils.CopyStream(is, os);
				is.close();
				// CRLF ends the file content, and the boundary followed by "--" closes the body.
				os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
				os.close();
				return Utils.readAll(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// Failures go only to logcat at debug level and never to msg.txt.
			Utils.writeMsgD(e);
			return null;
		}
	}
}
