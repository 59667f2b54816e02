/*
 * Sends one slice of a file as the body of a prepared HttpPost and returns the integer the server
 * sends back. upload skips offset bytes, reads uploadContentLength bytes into memory, and wraps
 * them in a stream that reports progress and checks for cancellation on each read. While the
 * request runs, a watchdog thread aborts it if the body stream has not been read for over 30
 * seconds. cancel sets a flag that upload and the body stream check, and it aborts the request
 * only while it is in flight. Failures are turned into UploadException, with code 1 for a cancel
 * and 4 for a network or HTTP error.
 */
package com.nornevik.lib.upload;

import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

public class HttpUpload{

	private static final String TAG_LOG = "HttpUpload";

	private boolean mcancel = false;
	/**
	 * True only while the request executes, so cancel aborts the connection only then.
	 */
	private boolean mRequest = false;
	private HttpPost mHttpRequest;
	private NornevikHttp mHttpApi;
	private final static int BUFFER_SIZE = 2048;
	private UploadListener listener = null;

	/**
	 * Set to the current time by each read of the body stream and checked by the watchdog thread.
	 */
	private long mUploadWriterTime = 0;
	private boolean mHttpAbort = false;
	private boolean mUploadTimerCancel = false;

	public HttpUpload(NornevikHttp api, HttpPost request, UploadListener uplistener) {
		super();
		this.mHttpApi = api;
		this.mHttpRequest = request;
		this.listener = uplistener;
	}
	
	public HttpUpload(NornevikHttp api, HttpPost request) {
		this(api, request, null);
	}

	public void setUploadListener(UploadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * contentLength is the full file size given to the listener, offset is where this slice starts
	 * in requestIs, and uploadContentLength is the slice size sent as the body length; the result
	 * is 0 when the response body is not an integer.
	 */
	public int upload(InputStream requestIs, long contentLength, long offset, long uploadContentLength, String path)
			throws IOException, UploadException {
		if (offset > 0) {
			Log.trace(TAG_LOG, "Skip " + offset + " bytes from request InputStream");
			requestIs.skip(offset);
		}
		
		int rc;
		long remainingBytes = uploadContentLength;
		byte[] buf = null;
		// The buffer is presized to the slice length, which is cast to int.
		UploadByteArrayOutputStream uos = new UploadByteArrayOutputStream((int)uploadContentLength);
		byte[] byte_buf = new byte[BUFFER_SIZE];
		// Reads at most 2048 bytes per call and never past the slice; for example 5000 bytes are
		// read as 2048, 2048 and 904, and the loop also ends early at end of stream.
		while (remainingBytes > 0
				&& (rc = requestIs.read(byte_buf, 0, (int) Math.min(
						BUFFER_SIZE, remainingBytes))) != -1) {
			uos.write(byte_buf, 0, rc);
			remainingBytes -= rc;
		}
		// The backing array is handed back as it is, without a copy.
		buf = uos.getContent();
		requestIs.close();
		byte_buf = null;
		
		Log.info(TAG_LOG, "length====" + buf.length);

		// Progress starts at offset, so listener positions count from the start of the file and
		// not the slice.
		UploadByteArrayInputStream uis = new UploadByteArrayInputStream(buf,
				(int)offset, listener, (int)contentLength);

		if (listener != null)
			listener.uploadStarted((int)contentLength);

		Log.debug(TAG_LOG, "uploadContentLength=" + uploadContentLength + " contentLength=" + contentLength
				+ " offset=" +offset);

		InputStreamEntity reqEntity = new InputStreamEntity(uis,
				uploadContentLength);
		reqEntity.setContentType("binary/octet-stream");
		// The body is sent with a fixed Content-Length of uploadContentLength rather than chunked.
		reqEntity.setChunked(false);
		mHttpRequest.setEntity(reqEntity);
	    
		if (isQueryCancelled()) {
			Log.debug(TAG_LOG, "upload cancelled");
			throw new UploadException(1);
		}

		Thread uploadTimer = null;
		HttpResponse response = null;
		try{
			try{			
				// aborts the request when no data has been written for more than 30 seconds
				uploadTimer = new Thread(new Runnable() {
					@Override
					public void run() {
						// The clock starts when the thread runs; checks then happen every 20
						// seconds, so an idle request is aborted between 30 and 50 seconds after
						// its last read.
						mUploadWriterTime = System.currentTimeMillis();
						while (!mUploadTimerCancel) {
							if (System.currentTimeMillis() - mUploadWriterTime > 30 * 1000) {
								// The flag is set before abort so the IOException that abort
								// raises can be told apart from others.
								mHttpAbort = true;
								mHttpRequest.abort();
								break;
							}
							try {
								Thread.sleep(20 * 1000);
							} catch (InterruptedException e) {

							}
						}
					}
				});
				uploadTimer.start();
				mRequest = true;

				NornevikContent.StatisticesLog.insertUpload(1);
				long t = System.currentTimeMillis();			
				response = mHttpApi.executeHttpRequest(mHttpRequest);
				NornevikContent.StatisticesLog.insertUpload(2);
				t =  System.currentTimeMillis() - t;
				// The rate is bytes per whole second; for example 5000 bytes in 2500 ms gives 5000
				// / 2 = 2500, and a request under one second logs the byte count itself.
				NornevikContent.StatisticesLog.insertUploadRate(t/1000>0? (uploadContentLength / (t/1000)):uploadContentLength);
				
			}catch(UploadCancel e){
				Log.debug(TAG_LOG, "UploadCancel upload cancelled");
				throw new UploadException(1);
			}catch (IOException e) {
				if(e.getMessage()!=null && e.getMessage().contains("timed out")){
					// 4 is logged when the IOException message contains "timed out", and 3 for any
					// other message.
					NornevikContent.StatisticesLog.insertUpload(4);
				}else{
					NornevikContent.StatisticesLog.insertUpload(3);
				}
				if(mHttpAbort)
					throw new UploadException(4);
				throw new UploadException(4);
				
			} 			
			
		}finally{
			buf = null;
			uos.close();
			// Setting the flag and interrupting the sleeping thread ends the watchdog loop,
			// whether the request succeeded or failed.
			mUploadTimerCancel = true;
			mRequest = false;
			Log.info(TAG_LOG, "ip:" + mHttpRequest.getURI().toString());

			try {
				uis.close();
			} catch (IOException e) {
			}
			
			if (uploadTimer != null)
				uploadTimer.interrupt();
			
		}
		
		// A cancel that arrives while the response is being received still ends as
		// UploadException(1), even though the server answered.
		if (isQueryCancelled()) {
			Log.debug(TAG_LOG, "upload cancelled");
			throw new UploadException(1);
		}

		int code = response.getStatusLine().getStatusCode();
		Log.debug(TAG_LOG, "Response is: " + code);

		// uploadEnded is reached only for a 200 response.
		if (code != HttpStatus.SC_OK)
			throw new UploadException(4, code);
		
		if (listener != null)
			listener.uploadEnded();

		int ret = 0;
		try{
			ret = Integer.valueOf(EntityUtils.toString(
					response.getEntity(), "UTF-8"));
		}catch(Exception e){
			
		}

		return ret;
	}

	/**
	 * When no request is in flight, only the flag is set; upload checks it before sending and
	 * again after, and the body stream checks it on each read.
	 */
	public void cancel() {
		Log.debug(TAG_LOG, "Cancelling current upload");
		mcancel = true;
		if (this.mRequest)
			mHttpRequest.abort();
	}

	private boolean isQueryCancelled() {
		return mcancel;
	}

	private class UploadCancel extends RuntimeException {


		private static final long serialVersionUID = 1L;

		public UploadCancel(String detailMessage) {
			super(detailMessage);
		}
	}


	/**
	 * Serves the buffered slice as the request body, checks for cancel on each read, and reports
	 * progress at most once every 2000 ms.
	 */
	private class UploadByteArrayInputStream extends ByteArrayInputStream {
		private int offset;
		private UploadListener listener;
		private long intervalMs = 2000;
		private long lastListened = 0;

		public UploadByteArrayInputStream(byte[] buf, int offset,
				UploadListener listener, int contentLength) {
			super(buf);
			this.offset = offset;
			this.listener = listener;
		}

		@Override
		public synchronized int read(byte[] buffer, int contentoffset,
				int length) {	
	
			if (isQueryCancelled()) {
				Log.debug(TAG_LOG, "Upload cancelled");
				throw new UploadCancel("Upload cancelled");
			}

			int res = super.read(buffer, contentoffset, length);
			offset += length;

			long now = System.currentTimeMillis();
			// Each read counts as activity, so the watchdog does not abort while the body is being
			// sent.
			mUploadWriterTime = now;

			if (listener != null) {
				if (now - lastListened > intervalMs) {
					lastListened = now;
					listener.uploadProgress(offset);
				}
			}
			return res;
		}
		
		public void close() throws IOException{
			super.close();
			buf = null;
		}
	}
	/**
	 * Wraps another stream and reports progress only when the whole percentage of contentLength
	 * changes; for example, with contentLength 1000, the 10th byte moves it from 0 to 1 percent
	 * and reports 10.
	 */
	private class UploadInputStream extends InputStream {
		private InputStream is;
		private int offset;
		private UploadListener listener;
		private int current;
		private int contentLength;

		public UploadInputStream(InputStream is, int offset,
				UploadListener listener, int contentLength) {
			super();
			this.is = is;
			this.offset = offset;
			this.listener = listener;
			this.contentLength = contentLength;
			// A zero contentLength leaves the percentage at 0 and avoids dividing by zero.
			if (this.contentLength != 0)
				this.current = (this.offset * 100) / this.contentLength;
			else
				this.current = 0;
		}

		@Override
		public int read() throws IOException {
			if (isQueryCancelled()) {
				Log.debug(TAG_LOG, "Upload cancelled");
				throw new IOException("Upload cancelled");
			}
			int res = is.read();
			if (listener != null) {
				offset++;
				int newCurrent;
				if (this.contentLength != 0)
					newCurrent = (offset * 100) / contentLength;
				else
					newCurrent = 0;
				// Only inform UI, if progress changes more than 1%
				if (newCurrent != current) {
					listener.uploadProgress(offset);
					current = newCurrent;
				}
			}
			return res;
		}

		@Override
		public void close() throws IOException {
			is.close();
		}

		@Override
		public int available() throws IOException {
			return is.available();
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
		public void reset() throws IOException {
			is.reset();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			return is.skip(byteCount);
		}
	}
	
	/**
	 * Exposes its backing array through getContent, and close drops the reference to that array.
	 */
	private class UploadByteArrayOutputStream extends ByteArrayOutputStream {

		public UploadByteArrayOutputStream(int size) {
			super(size);
		}


		public byte[] getContent(){
			return buf;
		}
		
		public void close() throws IOException{
			super.close();
			super.buf = null;
		}
	}

}
