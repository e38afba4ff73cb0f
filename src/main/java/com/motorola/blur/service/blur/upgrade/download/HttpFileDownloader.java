/*
 * Downloads one remote file into a local file and resumes from the local file's current length,
 * holding a wake lock for the whole call. downloadFile loops until the file is done. Each pass
 * rebuilds the URI (optionally rewritten by the URLModifier) and stops with finished() once the
 * file holds size bytes. Otherwise it sends a GET. A 200 or 206 that passes every validator is
 * streamed by transfer. Any other code, or rejected headers, goes to a handler whose shouldRetry
 * picks between another pass and an exception. The request in flight sits in a volatile field, so
 * shutdown() on another thread or a stopping processor can abort it; validators, handlers,
 * processors and headers live in plain unsynchronized collections.
 */
package com.motorola.blur.service.blur.upgrade.download;

import android.os.PowerManager;
import android.util.Log;

import com.motorola.blur.service.blur.upgrade.download.error.HttpErrorCodeHandler;
import com.motorola.blur.service.blur.upgrade.download.error.HttpErrorCodeHandlerNotFound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * Downloads one file over HTTP(S) into a local file, resuming a partial file with a Range request.
 * Each block written is handed to the processors, which may stop the transfer; an HTTP error goes
 * to the handler registered for its code (or the default one), which decides whether to retry.
 */
public class HttpFileDownloader {

    private static final String TAG = "cUs";
    /**
     * Each read of up to this many bytes becomes one block handed to the processors.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    public interface URLModifier {
        boolean willModify();

        /**
         * Called on every pass, so a retry may go to a different URI; an IOException thrown here
         * ends the download through the failure path.
         */
        URI getModifiedURL(URI url) throws RuntimeException, IOException;
    }

    public interface HttpHeaderValidator {
        /**
         * A single false from any registered validator sends a 200 or 206 response to the default
         * handler instead of to the file.
         */
        boolean validateHeader(HttpResponse response);
    }

    public interface DownloadProcessor {
        /** Returns false to stop the transfer. */
        boolean progress(byte[] data);

        void finished();

        void failed(Exception e);
    }

    private final AbstractHttpClient client;
    private final HttpErrorCodeHandler defaultHandler;
    private final URLModifier modifier;
    private final List<HttpHeaderValidator> validators = new ArrayList<HttpHeaderValidator>();
    /**
     * Keyed by the handler's own code, so registering a second handler for the same code replaces
     * the first.
     */
    private final Map<Integer, HttpErrorCodeHandler> handlers = new HashMap<Integer, HttpErrorCodeHandler>();
    private final List<DownloadProcessor> processors = new ArrayList<DownloadProcessor>();
    /**
     * Insertion order is kept, so headers go onto each GET in registration order; a repeated name
     * keeps only its last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Null between passes and after downloadFile ends; abortCurrent reads it from whichever thread
     * calls shutdown().
     */
    private volatile HttpGet current;
    /**
     * Checked at the top of every pass and never cleared, so after shutdown() this instance cannot
     * download again.
     */
    private volatile boolean shutdown;

    public HttpFileDownloader(AbstractHttpClient client, HttpErrorCodeHandler defaultHandler, URLModifier modOrNull) {
        this.client = client;
        this.defaultHandler = defaultHandler;
        this.modifier = modOrNull;
    }

    public void addHttpHeaderValidator(HttpHeaderValidator v) {
        validators.add(v);
    }

    public void registerErrorCodeHandler(HttpErrorCodeHandler h) {
        handlers.put(h.getErrCode(), h);
    }

    public void addProcessor(DownloadProcessor p) {
        processors.add(p);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Stops a transfer in progress; downloadFile then ends with an exception. */
    public void shutdown() {
        shutdown = true;
        // The flag is set before aborting so a pass that has not yet published its request still
        // stops at the next loop check.
        abortCurrent();
    }

    /**
     * Throws instead of returning null so downloadFile's catch falls back to the default handler,
     * e.g. for a 404 when only a 503 handler is registered.
     */
    private HttpErrorCodeHandler handlerFor(int code) throws HttpErrorCodeHandlerNotFound {
        HttpErrorCodeHandler h = handlers.get(code);
        if (h == null) {
            throw new HttpErrorCodeHandlerNotFound(code);
        }
        return h;
    }

    private void validate(HttpResponse resp) throws MalformedHttpHeaderException {
        for (HttpHeaderValidator v : validators) {
            if (!v.validateHeader(resp)) {
                throw new MalformedHttpHeaderException("response headers rejected by " + v.getClass().getSimpleName());
            }
        }
    }

    private void failed(Exception e) {
        for (DownloadProcessor p : processors) {
            p.failed(e);
        }
    }

    /**
     * Fetches url into file until it holds size bytes. Returns when the file is complete or a
     * processor stopped the transfer.
     */
    public void downloadFile(String url, File file, long size, PowerManager.WakeLock wl)
            throws HttpFileDownloadException, URISyntaxException {
        wl.acquire();
        try {
            while (!shutdown) {
                URI uri = new URI(url);
                if (modifier != null && modifier.willModify()) {
                    uri = modifier.getModifiedURL(uri);
                }
                // The local length is the resume point: with size 1000 and a 400-byte file, have
                // is 400 and the GET carries Range bytes=400-; a missing file gives 0 and no Range
                // header.
                long have = file.exists() ? file.length() : 0;
                // A file already at or past size counts as complete without any request, and
                // processors still get finished().
                if (have >= size) {
                    for (DownloadProcessor p : processors) {
                        p.finished();
                    }
                    return;
                }
                HttpGet get = new HttpGet(uri);
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    get.addHeader(h.getKey(), h.getValue());
                }
                if (have > 0) {
                    get.addHeader("Range", "bytes=" + have + "-");
                }
                // Published before execute so an abort from shutdown() or transfer hits this exact
                // request.
                current = get;
                HttpResponse resp = client.execute(get);
                int code = resp.getStatusLine().getStatusCode();
                Log.d(TAG, "HttpFileDownloader: " + uri + " from " + have + " answered " + code);
                HttpErrorCodeHandler h = null;
                try {
                    if (code == 200 || code == 206) {
                        validate(resp);
                        // Only a 206 appends; a 200 means the whole body came back, so the file is
                        // rewritten from the start. finished() follows only a fully read body, and
                        // a processor stop returns without finished() or failed().
                        if (transfer(resp.getEntity(), file, code == 206)) {
                            for (DownloadProcessor p : processors) {
                                p.finished();
                            }
                        }
                        return;
                    }
                    h = handlerFor(code);
                } catch (HttpErrorCodeHandlerNotFound | MalformedHttpHeaderException e) {
                    Log.e(TAG, "HttpFileDownloader: " + e.getMessage());
                    h = defaultHandler;
                }
                // The error body is drained so the connection is released before the next pass.
                if (resp.getEntity() != null) {
                    resp.getEntity().consumeContent();
                }
                // A retry goes round the loop with a fresh URI and a re-measured resume point; a
                // refusal ends the call with the status code in the message.
                if (!h.shouldRetry(resp)) {
                    throw new HttpFileDownloadException("download of " + uri + " ended with " + code);
                }
            }
            // Reached only after shutdown() has set the flag.
            throw new HttpFileDownloadException("download shut down");
        } catch (IOException e) {
            failed(e);
            throw new HttpFileDownloadException("download failed: " + e);
        } finally {
            current = null;
            // Released only if still held, so a lock already released elsewhere is not released a
            // second time.
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    /**
     * Writes the body to the file (appending to a partial file when the server sent a range) and
     * hands each block to the processors. Returns false when a processor stopped the transfer.
     */
    private boolean transfer(HttpEntity entity, File file, boolean append) throws IOException {
        InputStream in = entity.getContent();
        // With append false the file is truncated.
        FileOutputStream out = new FileOutputStream(file, append);
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
                // One fresh array of exactly n bytes, shared by all processors, so a short final
                // read of 100 bytes yields a 100-byte block that stays valid after buf is reused.
                byte[] block = new byte[n];
                System.arraycopy(buf, 0, block, 0, n);
                for (DownloadProcessor p : processors) {
                    // The first processor to return false stops the transfer; processors after it
                    // do not see this block, and the abort keeps the rest of the body from being
                    // read.
                    if (!p.progress(block)) {
                        abortCurrent();
                        return false;
                    }
                }
            }
            return true;
        } finally {
            // Output is closed first; a close failure on the output propagates, while one on the
            // input is swallowed.
            out.close();
            try {
                in.close();
            } catch (IOException e) {
                // the stream of an aborted request may fail to close
            }
        }
    }

    private void abortCurrent() {
        // The volatile field is read once, so the finally in downloadFile clearing it cannot null
        // it between the check and the abort.
        HttpGet get = current;
        if (get != null) {
            get.abort();
        }
    }
}
