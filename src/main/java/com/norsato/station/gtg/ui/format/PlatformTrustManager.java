/*
 * Wraps the platform's default X509 trust manager and passes every check, and the issuer list, to
 * it unchanged; the GtgUtil factory given to the constructor is only kept in a field.
 */
package com.norsato.station.gtg.ui.format;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Checks certificates as the platform's default trust manager does. */
final class PlatformTrustManager implements X509TrustManager {
	final GtgUtil.PlatformTrustSocketFactory factory;
	final X509TrustManager platform;

	PlatformTrustManager(final GtgUtil.PlatformTrustSocketFactory factory)
			throws NoSuchAlgorithmException, KeyStoreException {
		this.factory = factory;
		// Initialising with a null KeyStore makes the factory use the platform's default trusted
		// certificate store; the first manager it returns is taken as the X509 one, and a first
		// entry of another kind would fail the cast with ClassCastException.
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		this.platform = (X509TrustManager) tmf.getTrustManagers()[0];
	}

	@Override
	public final void checkClientTrusted(
			final X509Certificate[] chain, final String authType)
			throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(
			final X509Certificate[] chain, final String authType)
			throws CertificateException {
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}
}
