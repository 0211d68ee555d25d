/*
 * Part of the stand-in for Dropbox (see DropboxServer): the seam that reaches it without changing
 * the app. DropboxClient builds its own DbxRequestConfig, so the SDK uses its StandardHttpRequestor,
 * which opens java.net.URL connections to https://api.dropboxapi.com and
 * https://content.dropboxapi.com. install() puts a URL stream handler factory into this JVM whose
 * https handler opens those two hosts' URLs at the stub's base URL instead (plain http on loopback,
 * same path and query, with a header naming the host meant) and leaves every other https URL to
 * the JDK's own handler. Not part of the app.
 */
package com.obnoria.stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class DropboxRedirect {
    /**
     * JVM-wide: the stub's base URL ("http://127.0.0.1:PORT"); unset = no redirect. A system
     * property, so Robolectric's per-test class loaders all see the one factory's target.
     */
    public static final String BASE_URL_PROPERTY = "stubs.dropbox.url";
    private static final String INSTALLED_PROPERTY = "stubs.dropbox.handlerInstalled";

    private DropboxRedirect() {
    }

    /** Sends this JVM's Dropbox API requests to baseUrl from now on. */
    public static synchronized void install(String baseUrl) {
        System.setProperty(BASE_URL_PROPERTY, baseUrl);
        if (System.getProperty(INSTALLED_PROPERTY) != null) return;
        URL jdkHttps;
        try {
            // Made before the factory is set, so it keeps the JDK's https handler for delegation.
            jdkHttps = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(jdkHttps) : null);
        System.setProperty(INSTALLED_PROPERTY, "true");
    }

    /** Stops redirecting (the factory stays, handing everything to the JDK). */
    public static void uninstall() {
        System.clearProperty(BASE_URL_PROPERTY);
    }

    /** The URL a request for u goes to: the stub's for the Dropbox API hosts, else u itself. */
    static URL target(URL u) throws MalformedURLException {
        String base = System.getProperty(BASE_URL_PROPERTY);
        String host = u.getHost().toLowerCase();
        if (base == null || !(host.equals(DropboxServer.API_HOST) || host.equals(DropboxServer.CONTENT_HOST))) {
            return null;
        }
        return new URL(base + u.getFile());
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkHttps;

        Handler(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            URL target = target(u);
            if (target == null) {
                // Same protocol as the context: the new URL takes the JDK handler the context has.
                URL direct = new URL(jdkHttps, u.toExternalForm());
                return proxy == null ? direct.openConnection() : direct.openConnection(proxy);
            }
            URLConnection c = target.openConnection(Proxy.NO_PROXY);
            c.setRequestProperty(DropboxServer.HOST_HEADER, u.getHost());
            return c;
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
