/*
 * Builds the OkHttp client for React Native's network module, keeping cookies in React's cookie
 * jar and pinning TLS certificates for subdomains of the courier host.
 */
package com.garrovel.cma.factories;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class OkHttpCustomClientFactory implements OkHttpClientFactory {

    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // Both pins share one host pattern; OkHttp accepts a matching host's chain if any one pin
        // matches.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
          .add("*.parcel-courier.example","sha256/XnM99QDk78loffmZPLo1vmgTa5uZmKBwJD+CkTLaBIU=")
          .add("*.parcel-courier.example","sha256/a7QJEHZnpJzkWuLablSTM+afKJuq7M9Zt0+E7UR7lo8=")
          .build();

        return new OkHttpClient.Builder()
        .cookieJar(new ReactCookieJarContainer())
        .certificatePinner(certificatePinner)
        .build();
    }
}
