package com.nornevik.lib.download;

import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.ResumeException;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.lib.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * Downloads one HTTP request into an output stream, optionally resuming with a Range header.
 * Cancel state and the request are fields, so one instance serves one download at a time.
 */
public class HttpDownloader {

    private static final String TAG_LOG = "HttpDownloader";

    // Default length of chunks that are downloaded
    private static final int DEFAULT_CHUNK_SIZE = 4096;

    // Maximum number of downloads retry
    private static final int MAX_RETRY = 1;

    private NornevikHttp mHttpApi;

    private HttpRequestBase mHttpRequest;

    private DownloadListener listener = null;

    private volatile boolean mcancel = false;

    /**
     * True only while the request is executing or streaming. cancel() aborts the connection only
     * then; otherwise it just sets the flag.
     */
    private volatile boolean mRequest = false;

    /**
     * Create a new instance of an HttpDownloader.
     *
     * @param httpApi HTTP API used to download the file.
     * @param httpRequest the HTTP get request used to download the file.
     */
    public HttpDownloader(NornevikHttp httpApi, HttpRequestBase httpRequest) {
        this(httpApi, httpRequest, null);
    }

    /**
     * Create a new instance of an HttpDownloader.
     *
     * @param httpApi HTTP API used to download the file.
     * @param httpRequest the HTTP get request used to download the file.
     * @param listener the listener notified about the download progress
     */
    public HttpDownloader(NornevikHttp httpApi, HttpRequestBase httpRequest,
            DownloadListener listener) {
        mHttpApi = httpApi;
        mHttpRequest = httpRequest;
        this.listener = listener;
    }

    /**
     * Set the download listener.
     *
     * @param listener the listener to be called when the download is completed
     * of fails
     */
    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the file and writes it to the given output stream.
     *
     * @param os the output stream to write the downloaded file data
     * @return the download file length including the partial download length
     * @throws DownloadException in case of a network error
     */
    public long download(OutputStream os) throws DownloadException, IOException {
        long downloadLength = 0;
        boolean doRetry = false;
        int tries = 0;
        // MAX_RETRY is 1 and tries is already 1 when either catch compares it, so the body runs
        // once and every failure is rethrown.
        do {
            tries++;

            doRetry = false;

            try {
                if (downloadLength == 0) {
                    downloadLength = this.download(os, -1);
                } else {
                    Log.info(TAG_LOG, "Resuming download at " + downloadLength);
                    downloadLength = this.download(os, downloadLength);
                }
            } catch (DownloadException ex) {

                // The partial length carried by the exception becomes the resume point for the
                // next pass.
                downloadLength = ex.getPartialLength();

                // Retry download from the partial length if retries are left
                if (tries < MAX_RETRY) {
                    doRetry = true;
                } else {
                    throw ex;
                }

            } catch (ResumeException ex2) {

                // The server refused to resume the download
                // => retry from the beginning if retries are left
                // => else throw a download exception
                if (tries < MAX_RETRY) {
                    downloadLength = 0;
                    doRetry = true;
                } else {
                    throw new DownloadException("Cannot download item", downloadLength);
                }
            }

        } while (doRetry);

        return downloadLength;
    }

    /**
     * Resume a previous download.
     *
     * @param os the output stream to write the downloaded bytes
     * @param length the length of the previously downloaded file.
     * @return the download file length including the partial download length
     * @throws DownloadException in case of a network error
     * @throws IOException
     * @throws ResumeException
     */
    public long resume(OutputStream os, long length) throws DownloadException, IOException,
            ResumeException {
        return download(os, length);
    }

    /**
     * Cancels a downloading
     */
    public void cancel() {
        Log.debug(TAG_LOG, "Cancelling current download");
        mcancel = true;
        if (mRequest) {
            mHttpRequest.abort();
        }
    }

    /**
     * Tests if we have to stop current download and throw an exception
     *
     * @return true if the download has been cancelled, false otherwise
     */
    private boolean isDownloadCancelled() {
        return mcancel;
    }

    /**
     * Download the file and write it to the provided outputstream.
     *
     * @param os the output stream to write the downloaded data.
     * @param resumePosition the position in the file to resume from. If <= 0,
     * the file will be downloaded from it beginning (from the zero position).
     * @return the length of the downloaded file.
     * @throws DownloadException in case of an HTTP or network error, a
     * cancellation or a failure writing the output stream
     * @throws IOException
     * @throws ResumeException if the server refuses to resume the download
     */
    public long download(OutputStream os, long resumePosition) throws DownloadException,
            IOException, ResumeException {

        // last time the listener was listened
        long lastListened = 0;

        // Initialize some stuff
        mcancel = false;
        // The returned length counts the skipped prefix. Resuming at 1000 and receiving 500 bytes
        // returns 1500.
        long downloadLength = 0;
        if (resumePosition > 0) {
            downloadLength = resumePosition;
        }

        boolean errorWritingStream = false;

        InputStream is = null;

        try {

            boolean byteRange = false;

            // if resumePosition <= 0, download the whole file from the beginning
            if (resumePosition > 0) {
                StringBuffer byteRangeHeader = new StringBuffer();
                // This is an open-ended range. For example, resumePosition 1024 gives
                // "bytes=1024-", which asks for everything from byte 1024 on.
                byteRangeHeader.append("bytes=").append(resumePosition).append("-");

                // setHeader replaces any earlier Range on the same request object.
                mHttpRequest.setHeader("Range", byteRangeHeader.toString());
                byteRange = true;

            }

            // From here cancel() can abort the request. A cancel() made before this call was
            // cleared by the reset above, so it does not stop this download.
            mRequest = true;
            // Execute method
            HttpResponse httpResponse = mHttpApi.executeHttpRequest(mHttpRequest);

            // Debug log
            int respCode = httpResponse.getStatusLine().getStatusCode();
            Log.debug(TAG_LOG, "Response is: " + respCode);

            HttpEntity entity = httpResponse.getEntity();

            // This is negative when the server sends no length. On a resume it covers only the
            // remaining bytes, not the whole file.
            long dataLength = entity.getContentLength();

            if (listener != null) {
                // This is called before the status is checked, so the listener may see a start for
                // a response that then fails.
                listener.downloadStarted(dataLength);
            }

            // Check we have a valid HTTP response (partial or complete)
            boolean downloadOk = true;
            if (byteRange) {
                // A ranged request is accepted only with 206. A 200 carries the file from byte 0,
                // which would not line up with the prefix already written, so it is refused and
                // the caller decides whether to restart.
                downloadOk = (respCode == HttpStatus.SC_PARTIAL_CONTENT);

                // Check if we receive the requested range
                if (!downloadOk) {
                    Log.info(TAG_LOG, "Server refused resuming download");
                    EntityUtils.consumeQuietly(entity);
                    throw new ResumeException("Cannot resume download");
                }
            } else {
                downloadOk = (respCode == HttpStatus.SC_OK);
            }

            if (downloadOk) {
                is = new InputStreamWrapper(entity.getContent(), entity);
            } else {
                Log.error(TAG_LOG, "Http request failed. Server replied: " + respCode);
                EntityUtils.consumeQuietly(entity);
                throw new DownloadException("HTTP error code: " + respCode, 0,
                        8, respCode);
            }
            byte[] data = new byte[DEFAULT_CHUNK_SIZE];
            int nbread = 0;

            // Read the stream
            while ((nbread = is.read(data)) != -1) {
                // This is checked after each read, so the chunk read when cancelled is neither
                // written nor counted.
                if (isDownloadCancelled()) {
                    break;
                }

                try {
                    os.write(data, 0, nbread);
                } catch (IOException err) {
                    Log.error(TAG_LOG, "Cannot write output stream", err);
                    // The loop stops, and the error is raised only after the streams are closed.
                    // If cancellation is also set, it wins.
                    errorWritingStream = true;
                    break;
                }

                downloadLength += nbread;
                long now = System.currentTimeMillis();
                // lastListened starts at 0, so the first chunk reports at once. After that,
                // progress goes out at most once every 2000 ms.
                if (listener != null && (now - lastListened) > 2000) {
                    lastListened = now;
                    listener.downloadProgress(downloadLength);
                }
            }
        } catch (IOException err) {
            // An Exception occurred during download, we can try to resume it
            Log.error(TAG_LOG, "Http download failed with a network error " + downloadLength, err);
            // If abort() from cancel() makes the read fail, a cancelled download surfaces here as
            // code 9 rather than as the cancellation below.
            throw new DownloadException(err.getMessage(), downloadLength, 9);
        } finally {
            // os is closed here on every exit, success included, so the caller cannot write more
            // to it after this call.
            mRequest = false;
            // Ensure the output and input streams are closed
            if (os != null) {
                try {
                    os.close();
                } catch (IOException err) {
                    Log.error(TAG_LOG, "Cannot close output stream", err);
                    errorWritingStream = true;
                }
            }
            if (is != null) {
                try {
                    // Closing the wrapper also consumes the entity.
                    is.close();
                } catch (IOException err) {
                    // Do nothing
                }
            }
        }

        // Test if we have been cancelled or we have errors
        if (isDownloadCancelled()) {
            throw new DownloadException("Download cancelled", downloadLength,
                    1);
        } else if (errorWritingStream) {
            throw new DownloadException("Cannot write output stream",
                    downloadLength, 7);
        }

        if (listener != null) {
            // This is reached only after a full read with no cancellation and no write error.
            listener.downloadEnded();
        }

        return downloadLength;
    }

    /**
     * An input stream wrapper that also closes the HTTP entity when closed.
     */
    private class InputStreamWrapper extends InputStream {

        private HttpEntity entity;

        private InputStream is;

        public InputStreamWrapper(InputStream is, HttpEntity entity) {
            this.is = is;
            this.entity = entity;
        }

        @Override
        public int available() throws IOException {
            return is.available();
        }

        @Override
        public void close() throws IOException {
            is.close();
            // Consuming the entity after closing the stream lets HttpClient release the
            // connection. Every other method only delegates.
            entity.consumeContent();
        }

        @Override
        public void mark(int readlimit) {
            is.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return is.markSupported();
        }

        @Override
        public int read() throws IOException {
            return is.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return is.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            return is.read(buffer, offset, count);
        }

        @Override
        public void reset() throws IOException {
            is.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return is.skip(byteCount);
        }
    }

}
