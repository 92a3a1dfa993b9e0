package com.security.videovault.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small media site on 127.0.0.1 for the download tests. Each path serves fixed bytes with a
 * content type; a path put with ranges honours "Range: bytes=a-b" (206 and Content-Range),
 * otherwise the whole body is sent. A held path sends 64 KiB, another 64 KiB 1.2 s later, and
 * the rest only after release(), so its download stays running; after stop() the rest never comes,
 * so no download of an ended test finishes in the next one. Every request is logged as "path range".
 */
public class MediaServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, Boolean> ranges = new HashMap<>();
    private final List<String> held = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean stopped;
    private final AtomicInteger waiting = new AtomicInteger();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public void put(String path, String type, byte[] body, boolean acceptRanges) {
        bodies.put(path, body);
        types.put(path, type);
        ranges.put(path, acceptRanges);
    }

    public void hold(String path) {
        held.add(path);
    }

    /** How many held requests have sent their two pieces and wait for release(). */
    public int waiting() {
        return waiting.get();
    }

    public void release() {
        release.countDown();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The Range headers received for a path, one entry per request ("" when none was sent). */
    public List<String> rangesOf(String path) {
        List<String> result = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(path + " ")) {
                    result.add(request.substring(path.length() + 1));
                }
            }
        }
        return result;
    }

    public int count(String path) {
        return rangesOf(path).size();
    }

    public void stop() {
        stopped = true;
        release();
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + (range == null ? "" : range));
        byte[] body = bodies.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", types.get(path));
        int start = 0;
        int end = body.length - 1;
        int code = 200;
        if (ranges.get(path)) {
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-");
                start = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) {
                    end = Math.min(Integer.parseInt(parts[1]), body.length - 1);
                }
                code = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
        }
        exchange.sendResponseHeaders(code, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (held.contains(path)) {
                // a first piece, a second one 1.2 s later (progress is reported once a second),
                // then the rest after release()
                int first = Math.min(65536, end - start + 1);
                out.write(body, start, first);
                out.flush();
                Thread.sleep(1200);
                int second = Math.min(65536, end - start + 1 - first);
                out.write(body, start + first, second);
                out.flush();
                waiting.incrementAndGet();
                release.await();
                if (stopped) {
                    return;
                }
                out.write(body, start + first + second, end - start + 1 - first - second);
            } else {
                out.write(body, start, end - start + 1);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a probe that reads only the headers, a paused task)
        }
        exchange.close();
    }
}
