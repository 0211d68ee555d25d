/*
 * What the HTTP stand-ins (DropboxServer, GpsTrackServer) share: an HttpServer that passes every
 * request to the stand-in's handler on daemon threads, and the folder the stand-in keeps its files
 * in. Not part of the app.
 */
package com.obnoria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpStubServer<S extends HttpStubServer<S>> implements Closeable {
    private final HttpServer http;
    private final ExecutorService executor;

    /** Makes the folder, then listens on address:port (port 0 = any free port) with threads named threadName. */
    protected HttpStubServer(File folder, InetAddress address, int port, String threadName) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Answers a request, whatever its path. */
    protected abstract void handle(HttpExchange ex) throws IOException;

    @SuppressWarnings("unchecked")
    public S start() {
        http.start();
        return (S) this;
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }
}
