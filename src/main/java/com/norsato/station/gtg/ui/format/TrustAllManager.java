package com.norsato.station.gtg.ui.format;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	final GtgUtil.TrustAllSocketFactory factory;

	TrustAllManager(final GtgUtil.TrustAllSocketFactory factory) {
		this.factory = factory;
	}

	@Override
	public final void checkClientTrusted(
			final X509Certificate[] chain, final String authType)
			throws CertificateException {
	}

	@Override
	public final void checkServerTrusted(
			final X509Certificate[] chain, final String authType)
			throws CertificateException {
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
