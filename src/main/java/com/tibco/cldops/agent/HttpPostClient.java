/*
 * Sends a text payload to a server by HTTP POST and returns the response status code, or -1 when
 * the URL, data or trust store is missing or the connection cannot be set up. The doPost overloads
 * either pick a plain or TLS connection from the URL prefix, or build a TLS connection whose trust
 * comes from a trust store file. Each opened connection is handed to postData, which sets headers
 * and timeouts, writes the payload as UTF-8 and reads the status. No state is kept between calls,
 * so every call opens its own connection.
 */
package com.tibco.cldops.agent;

import com.tibco.cldops.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import sun.net.www.protocol.https.Handler;

public class HttpPostClient implements AgentConstants {

	/**
	 * A malformed URL or a failure to open the connection is only logged, and the caller gets -1
	 * instead of an exception.
	 */
	private int doHttpPost (String serverUrl, String outgoingData) {
		try {
			URL url = new URL(serverUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			return postData(connection, outgoingData);
		} catch (IOException ioe) {
			Logger.error(ioe);
		} catch (Exception e) {
			Logger.error(e);
		}
		return -1;
	}

	private int doHttpsPost (String serverUrl, String outgoingData) {
		try {
			URL url = new URL(serverUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			return postData(connection, outgoingData);
		} catch (IOException ioe) {
			Logger.error(ioe);
		} catch (Exception e) {
			Logger.error(e);
		}
		return -1;
	}

	int doPost (String outgoingData) {
		return doPost(AgentUtil.getPostUrl(), outgoingData);
	}

	/**
	 * Both the URL and the data are checked before any connection is made, so an empty argument
	 * costs no network call.
	 */
	int doPost (String serverUrl, String outgoingData) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Agent Server URL: " +serverUrl);
			Logger.debug("Agent OutGoing Statistics: " +outgoingData);
		}
		if (!AgentUtil.isNotNullEmpty(serverUrl)) {
			Logger.warn("Server URL is not Set");
			return -1;
		}
		if (!AgentUtil.isNotNullEmpty(outgoingData)) {
			Logger.warn("Outgoing Data is null");
			return -1;
		}
		if (serverUrl.startsWith("https")) {
			return doHttpsPost(serverUrl, outgoingData);
		} else if (serverUrl.startsWith("http")) {
			return doHttpPost(serverUrl, outgoingData);
		}
		return -1;
	}

	/**
	 * Returns -1 without posting when the trust store path is empty or is not an existing regular
	 * file. The target URL here always comes from AgentUtil.getPostUrl(), not from an argument.
	 */
	int doPost (String outgoingData, String tsFile, String tsPassword, String tsType, String protocol, String algthm,
			boolean isHNVDisabled) {
		if (AgentUtil.isNotNullEmpty(tsFile)) {
			File tf = new File(tsFile);
			if (tf.exists() && tf.isFile()) {
				try {
					HttpsURLConnection connection = getSecureConnection(
							AgentUtil.getPostUrl(), tf, tsPassword, tsType, protocol, algthm, isHNVDisabled);
					return postData(connection, outgoingData);
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		}
		return -1;
	}

	private HttpsURLConnection getSecureConnection (String serverUrl, File tsFile, String tsPassword, 
			String tsType, String protocol, String algthm, boolean isHNVDisabled)
					throws MalformedURLException, IOException, KeyStoreException, CertificateException,
					NoSuchAlgorithmException, KeyManagementException {
		// A blank algorithm or store type falls back to the JVM default, so only the store path,
		// password and protocol have to be supplied.
		if (algthm == null || algthm.trim().length() == 0) {
			algthm = TrustManagerFactory.getDefaultAlgorithm();
		}
		if (tsType == null || tsType.trim().length() == 0) {
			tsType = KeyStore.getDefaultType();
		}
		// Passing the JDK's https Handler explicitly makes the URL use that handler rather than
		// whichever one the URL stream handler lookup would choose, so the cast to
		// HttpsURLConnection below holds for an https address.
		URL url = new URL(null, serverUrl, new Handler());
		URLConnection urlConnection = url.openConnection();
		if (Logger.isDebugEnabled()) {
			Logger.debug("Returned URLConnection class: " +urlConnection.getClass().getName());
		}
		HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
		FileInputStream fis = null;
		KeyStore keystore = null;
		// The file stream is closed in finally even when the store type is unknown or the password
		// does not open the store.
		try {
			fis  = new FileInputStream(tsFile);
			keystore = KeyStore.getInstance(tsType);
			keystore.load(fis, tsPassword.toCharArray());
		} finally {
			AgentUtil.close(fis);
		}
		TrustManagerFactory tMgrfactory = TrustManagerFactory.getInstance(algthm);
		tMgrfactory.init(keystore);
		TrustManager[] trustMgrs = tMgrfactory.getTrustManagers();
		SSLContext sslContext = SSLContext.getInstance(protocol);
		// Only trust managers are supplied: null key managers mean no client certificate is
		// offered, and a null SecureRandom lets the context use its default source.
		sslContext.init(null, trustMgrs, null);
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		// Skip host name checks only when explicitly disabled
		if (isHNVDisabled) {
			connection.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession sslSession) {
					return true;
				}
			});
		}
		return connection;
	}

	/**
	 * After validation, any exception leaves responseCode at its initial 0. Callers therefore see
	 * -1 for rejected input and 0 for a failed exchange.
	 */
	private int postData(HttpURLConnection connection, String outgoingData) {
		if (!AgentUtil.isNotNullEmpty(outgoingData)) {
			Logger.warn("Outgoing data is Empty.");
			return -1;
		}
		if (connection == null) {
			Logger.warn("HttpConnection is invalid.");
			return -1;
		}
		int responseCode = 0;
		OutputStreamWriter out = null;
		try {
			// setDoOutput and every header and timeout must be set before getOutputStream(), which
			// opens the connection. The 15000 ms limits bound the connect and each read.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", CONTENT_TYPE_PLAIN_TEXT);
			connection.setRequestProperty("Content-Type", CONTENT_TYPE_PLAIN_TEXT);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
			out.write(outgoingData);
			out.flush();
			// getResponseCode() completes the request and blocks until the status line arrives or
			// the read timeout expires.
			responseCode = connection.getResponseCode();
		} catch (IOException ioe) {
			Logger.error(ioe);
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			AgentUtil.close(out);
		}
		return responseCode;
	}
}
