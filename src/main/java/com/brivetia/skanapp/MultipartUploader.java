package com.brivetia.skanapp;

import android.app.Activity;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This class helps in uploading Multipart http request with file and json objects
 *
 */
public class MultipartUploader {

	public static final String CATEGORIES    = "categories" ;
	public static final String FILES         = "files"      ;
	public static final String FILE          = "file"       ;
	public static final String FILES_MD5     = "filesmd5"  ;
	public static final String REQUEST_GUID  = "request_guid"     ;
	public static final String FILE_PRIVACY  = "file_privacy"     ;
	public static final String FILE_USER_GROUPS  = "file_user_groups" ;
	public static final String LOGIN         = "login";
	public static final String TRANSACTION_ID   = "transaction_id";
	public static final String UPDATE_WS_OR_DB   = "update_ws_or_db";
	public static final String UPDATE_WS_TRG_NAME   = "update_ws_trg_name";
	public static final String UPDATE_DB_TRG_NAME   = "update_db_trg_name";

	private OutputStream body=null;
	private final String boundary;
	private static final String CRLF = "\r\n"; // Line separator required by multipart/form-data.
	private String charset="UTF-8";
	private PrintWriter writer=null;
	private HttpURLConnection httpConn=null;
	private final int maxBufferSize=1024*1024; // 1MB
	private final int chunkSize=1024*1024*5; // 5MB;

	/**
	 * constructor - intitalize and setup stream conenction to server
	 * @param requesURL
	 * @param charset
	 * @throws IOException
	 */
	public MultipartUploader(String requesURL, String charset)
	        throws IOException{

		this.charset = charset;
		// creates a unique boundary based on time stamp
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requesURL);
		httpConn = (HttpURLConnection) url.openConnection();
		// Reads may wait up to 10 minutes; connecting gives up after 30 seconds.
		httpConn.setReadTimeout(600000);
		httpConn.setConnectTimeout(30000);
		// Chunked mode streams the body in 5 MB chunks instead of buffering it, since the total
		// length is not known up front.
		httpConn.setChunkedStreamingMode(chunkSize);
		httpConn.setRequestProperty("Accept-Encoding", "identity");
		httpConn.setUseCaches(false); // no cache

		httpConn.setDoOutput(true); 
		httpConn.setDoInput(true);
		httpConn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);

		// Opening the output stream starts the request, so every HTTP header must be set before
		// this line.
		body = httpConn.getOutputStream();
		// Part headers go through this auto-flushing writer while file bytes go straight to body.
		// Each method flushes the writer before raw bytes so the order holds.
		writer = new PrintWriter(new OutputStreamWriter(body, charset),
				true);
	}

	/**
	 * add json object to multipart (part is html form elemnt )
	 * @param objectName
	 * @param json
	 */
	public void writeTextField(String objectName, String json) {

	    writer.append("--" + boundary).append(CRLF);
	    writer.append("Content-Disposition: form-data; name=\"" + objectName + "\"").append(CRLF);
	    // The integer is sent with a JSON content type; a bare number is valid JSON.
	    writer.append("Content-Type: application/json; charset=" + charset).append(CRLF);
	    writer.append(CRLF);
	    writer.append(json).append(CRLF);
	    writer.flush();
	}

	public void writeIntField(String objectName, int value) {

	    writer.append("--" + boundary).append(CRLF);
	    writer.append("Content-Disposition: form-data; name=\"" + objectName + "\"").append(CRLF);
	    writer.append("Content-Type: application/json; charset=" + charset).append(CRLF);
	    writer.append(CRLF);
	    writer.append(String.valueOf(value)).append(CRLF);
	    writer.flush();
	}

	/**
	 * Discnonect connection - vclose output stream and disconects from sever
	 */
	public void closeConnection(){

		// Errors while closing the stream are ignored, so disconnect always runs.
		try {
			body.flush();
			body.close();
		}catch(Exception e){

		}

		httpConn.disconnect();
	}

	/**
	 * Adds a upload file section to the request
	 *
	 * @param fieldName
	 *            name attribute in <input type="file" name="..." />
	 * @param uploadFile
	 *            a File to be uploaded
	 * @param fileName
	 *            file name sent in the part header
	 * @throws IOException
	 */
	public void writeFile(String fieldName, File uploadFile, String fileName)
			throws IOException {
		
		writer.append("--" + boundary).append(CRLF);
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
				.append(CRLF);
		writer.append(
				"Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
				.append(CRLF);
		writer.append("Content-Transfer-Encoding: binary").append(CRLF);
		writer.append(CRLF);
		writer.flush();

		FileInputStream In =new FileInputStream(uploadFile);
		
		// Reads no more than the length measured at the start, and stops early at end of file.
		int fileMax = (int)uploadFile.length();
		byte[] buffer = new byte[chunkSize];
		int rsize=0;
		
		while (fileMax > 0) {
			rsize = In.read(buffer, 0, Math.min(chunkSize, fileMax));
			if (rsize == -1) {
				break;
			}
			if (rsize > 0) {
				body.write(buffer,0,rsize);
				body.flush();
				fileMax=fileMax-rsize;
			}
		}
		
		body.flush();
		
		In.close();
		
		// CRLF ends the part data before the next boundary line.
		writer.append(CRLF);
		writer.flush();
	}
	
	/**
	 * Adds a upload file section read from a content uri to the request
	 *
	 * @param activity
	 *            activity whose content resolver opens the uri
	 * @param fieldName
	 *            name attribute in <input type="file" name="..." />
	 * @param fileUri
	 *            content uri of the file to be uploaded
	 * @param fileName
	 *            file name sent in the part header
	 * @return number of bytes written
	 * @throws IOException
	 */	
	public long writeContentFile(Activity activity, String fieldName, Uri fileUri, String fileName)
	        throws IOException {
		
		writer.append("--" + boundary).append(CRLF);
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
				.append(CRLF);
		writer.append(
				"Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
				.append(CRLF);
		writer.append("Content-Transfer-Encoding: binary").append(CRLF);
		writer.append(CRLF);
		writer.flush();

		InputStream In =activity.getContentResolver().openInputStream(fileUri);		
		byte[] buffer = new byte[chunkSize];
		int rsize=0;
		int total = 0;
		
		// A content uri gives no length, so this reads to end of stream and counts the bytes
		// written.
		while( (rsize = In.read(buffer, 0, chunkSize)) != -1 ) {
			if (rsize >0 ){
				body.write(buffer,0,rsize);
				body.flush();
				total += rsize;
			}
		}
		
		body.flush();		
		In.close();
		
		writer.append(CRLF);
		writer.flush();
		
		return total;

	}
	
	/**
	 * Adds a header field to the request.
	 *
	 * @param name
	 *            - name of the header field
	 * @param value
	 *            - value of the header field
	 */
	public void writeHeader(String name, String value) {
		// Writes into the body, not the HTTP headers. It only fits inside a part header block,
		// before its blank line.
		writer.append(name + ": " + value).append(CRLF);
		writer.flush();
	}

	/**
	 * Completes the request and receives response from the server.
	 *
	 * @return a list of Strings as response in case the server returned
	 *         status OK, otherwise an exception is thrown.
	 * @throws IOException
	 */
	public List<String> readResponseLines() throws IOException{
		String line=null;
		List<String> response = new ArrayList<String>();

		// The closing boundary has two trailing dashes. Closing the writer also closes body.
		writer.append(CRLF).flush();
		writer.append("--" + boundary + "--").append(CRLF);
		writer.close();

		// checks server's status code first
		int status = httpConn.getResponseCode();
		// Only 200 counts as success; any other status, even another 2xx, throws.
		if (status  == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpConn.getInputStream()));
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
			reader.close();
			httpConn.disconnect();
		} else {
			throw new IOException("Server returned non-OK status: " + status);
		}

		return response;

	}

}
