package com.brivetia.skanapp;
import android.os.FileObserver;

import com.brivetia.skanapp.pdf.PdfConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppSettings extends FileObserver
{
	static class Outcome {
		public boolean enabled;
		public String message;
		public boolean retry;
		public Outcome(boolean enabled, String message, boolean retry) {
			this.enabled = enabled;
			this.message = message;
			this.retry = retry;
		}
	}
	public final int presetValue;
	public final int presetCount;
	public final int presetSize;
	public volatile int enabledThreads;

	public static final String CONFIG_DIR = "SkanApp/Config";
	public static final String CONTENT_DIR = "SkanApp/Content";
	public static final String TEMP_DIR = "SkanApp/Temp";
	public static final String PDF_DIR = "SkanApp/PDF";
	public static final String THUMBNAILS_DIR = ".thumbnails";
	public static int timeoutMs = 50000;
	public synchronized boolean addLanguage(String language)
	{
		// Writes the language list, with the given language added, to the verified file.
		String fileName = getTessDataDir()+VERIFIED_FILE_NAME;
		StringBuilder builder = null;
		FileWriter fileWriter = null;
		BufferedWriter writer = null;
		try
		{
			// Get the existing list of languages.
			String existing = enabledLanguagesRaw();
			// With no existing list, the given language is written on its own.
			if (existing.isEmpty() == false)
			{
				// If the language is not present, then add it.
				String[] languages = existing.split("\\+");
				builder = new StringBuilder();
				boolean found = false;
				for (String lang: languages) {
					// Matching ignores case, and on a match the existing spelling is kept and no
					// duplicate is added.
					if (lang.equalsIgnoreCase(language))
						found = true;
					if (builder.length() > 0)
						builder.append("+");
					builder.append(lang);
				}
				if (found == false)
				{
					if (builder.length() > 0)
						builder.append("+");
					builder.append(language);
				}
				language = builder.toString();
			}
			File file = new File(fileName);
			// Append is false, so the file is rewritten with the full list each time.
			fileWriter = new FileWriter(file, false);
			writer = new BufferedWriter(fileWriter);
			writer.write(language);
			writer.flush();
		}
		catch (Exception e)
		{
			// Any failure, including reading the existing list, reports false without touching the
			// file contents already written.
			return false;
		}
		finally
		{
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	private String configDir;
	public static String VERIFIED_FILE_NAME = "ocr.verified";
	public String getTessDataDir()
	{
		return this.configDir+"tessdata"+File.separator;
	}
	public static synchronized boolean isCompletePdf(String baseFileNameWithPath)
	{
		// Checks if the PDF file has the "%%EOF" at the end.
		RandomAccessFile raf = null;
		try {
			File fl = new File(baseFileNameWithPath);
			if (fl.exists() == false) return false;
			long fileLength = fl.length();
			long startIndex = 0;
			long offset = PdfConstants.TRAILER_LENGTH;
			// For a file shorter than the trailer length the start goes negative, so it is clamped
			// to 0 and the whole file is read.
			startIndex = fileLength - offset;
			if (startIndex < 0) startIndex = 0;
			raf = new RandomAccessFile(fl, "r");
			raf.seek(startIndex);
			byte[] buf = new byte[PdfConstants.TRAILER_LENGTH];

			// A single read may fill less than the buffer; only end of file makes the check fail.
			if (raf.read(buf, 0, buf.length) < 0) {
				return false;
			}
			String indentifier = new String(buf);
			return indentifier.contains("%%EOF");
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			if (raf != null) {
				try {
					raf.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private static String concat3(String first, String second, String third) {
		return String.format("%s%s%s",first, second, third);
	}

	private static boolean fetchRemoteText(String remoteFileName, StringBuilder builder) {
		try {
			// Read the remote file.
			boolean result = true;
			String url = String.format("%s%s", "https://downloads.example/wp-content/pm/",remoteFileName);
			if (AppSettings.isUrlAvailable(url)) {
				result = (AppSettings.readUrlInto(url, builder));
			}
			return result;
		}
		catch (Exception ex) {
			return false;
		}
	}
	public static boolean isUrlAvailable(String url) {
		HttpURLConnection con = null;
		try {
			// This setting is static and applies to every HttpURLConnection in the process, not
			// just this one. A redirect then comes back as a 3xx status, which is not HTTP_OK, so
			// a redirected URL counts as unavailable.
			HttpURLConnection.setFollowRedirects(false);
			con =
					(HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("HEAD");
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		finally {
			if (con != null)
				con.disconnect();
		}
	}

	private static boolean readUrlInto(String url, StringBuilder builder) {
		BufferedReader reader = null;
		try {
			URL url2 = new URL(url);
			Charset charset = Charset.forName("UTF-8");
			reader = new BufferedReader(new InputStreamReader(url2.openStream(), charset));
			// Lines are appended with no separator, so the line breaks of the remote text are
			// lost.
			for (String line; (line = reader.readLine()) != null;) {
				// Remove the BOM marker.
				if (line.startsWith("\uFEFF") || line.startsWith(("\uFFFE")))
					line = line.substring(1);
				builder.append(line);
			}
			reader.close();
			return true;
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (Exception ex) {
			}
		}
	}
	public static int SHORT_DELAY = 5000;
	private synchronized boolean downloadFile(String url, String fileNameWithPath) {
		// Download a file to the specified destination. If a PDF file is downloaded, then it will download the bytes and confirm that the EOF exists.
		boolean isPdf = fileNameWithPath.toLowerCase().endsWith(".pdf");
		// The temporary file sits next to the destination, named after it with a "yyyyMMdd_HHmmss"
		// suffix, so the destination is only replaced by the rename in the finally block.
		String tempFile = String.format("%s.%s",fileNameWithPath, (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date()));
		File tempFileName = new File(tempFile);
		File destinationFile = new File(fileNameWithPath);
		URL fleUrl = null;
		InputStream in = null;
		FileOutputStream out = null;
		HttpURLConnection urlConnection = null;
		DataInputStream dataIs = null;
		// Set when the downloaded data has to be discarded.
		boolean moveToTemp = false;
		try
		{
			fleUrl = new URL(url);
			urlConnection =  (HttpURLConnection) fleUrl.openConnection();
			in = fleUrl.openStream();
			dataIs = new DataInputStream(in);
			int bufferSize = 8192;
			byte[] buffer = new byte[bufferSize];
			int length = 0;
			out = new FileOutputStream(new File(tempFile));
			// The loop stops once read returns -1 at end of stream.
			while((length = dataIs.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			// A PDF without "%%EOF" in its tail is treated as truncated and discarded like a
			// failed download.
			if (isPdf && isCompletePdf(tempFile) == false)
				moveToTemp = true;
			return true;
		}
		catch (MalformedURLException ex) {
			addDebugLog("Malformed URL error: "+ex.getMessage(), false);
			moveToTemp = true;
			return false;
		}
		catch (IOException ex) {
			addDebugLog(String.format("I/O error: %s (%s)", ex.getMessage(),fleUrl==null?"":fleUrl), false);
			moveToTemp = true;
			return false;
		}
		catch (SecurityException ex) {
			addDebugLog("Security error:"+ex.getMessage(), false);
			moveToTemp = true;
			return false;
		}
		catch (Exception ex) {
			addDebugLog("doDownloadFile. "+ex.getMessage(),true);
			moveToTemp = true;
			return false;
		}
		finally {
			if (dataIs != null) {
				try {
					dataIs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					// Close the input stream.
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
			try {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			catch (Exception ex) {
			}
			try {
				// Discard both files on failure or an incomplete PDF; otherwise move the temporary file into place.
				if (moveToTemp) {
					if (destinationFile.exists())
						deleteWithRetry(destinationFile);
					if (tempFileName.exists())
						deleteWithRetry(tempFileName);
				}
				else if (tempFileName.exists())
					tempFileName.renameTo(destinationFile);
			}
			catch (Exception ex) {
				addDebugLog(String.format("doDownloadFile. File:%s, Ex:%s", fileNameWithPath,ex.getMessage()), true);
			}
			// Close the output stream.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
			try {
				// Every call sleeps SHORT_DELAY milliseconds, 5000 by default, while still holding
				// this object's lock, so concurrent downloads are serialized with that pause
				// between them.
				Thread.sleep(SHORT_DELAY);
			}
			catch (Exception ex) {
			}
		}
	}


}
