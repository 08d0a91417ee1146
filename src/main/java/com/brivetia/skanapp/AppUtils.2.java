package com.brivetia.skanapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.util.Log;
import androidx.documentfile.provider.DocumentFile;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppUtils extends FileObserver {
    private static String logTag = String.format("CloudTransferObserver_%s", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
    private String cloudDirectory;
    private String cloudParcelDir;
    private int retryDelay;
    private String baseDir;
    private String baseDir2;
    private AppContext progressListener;

    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String CONFIG_DIR = "SkanApp/Config";
    public static final String PDF_DIR = "SkanApp/PDF";

    public static final String ERR_LOG_DIR = "SkanApp/ErrLog";

    public static final String TEMP_DIR = "SkanApp/Temp";

    public static final int FLAG_CONVERT = 0x00000040;
    public final int emailFlag;

    /**
     * Copies filePath into cloudDirectory and appends an entry to "<copy>.err" beside the copy.
     * Returns the copy's path once it exists, even if logging fails, and the original path
     * otherwise. cloudDirectory is joined to the name directly, so it must end with a separator.
     */
    private synchronized String copyWithErrorLog(String filePath, String errorMessage, String errorPrefix)
    {
    	File source = new File(filePath);
    	if (source.exists())
    	{
	    	try
			{
		    	String filePathCloud = cloudDirectory + source.getName();
		    	File cloudFile = new File(filePathCloud);
		    	File srcFile = new File(filePath);

		    	// At most 10 attempts. The loop stops as soon as the copy exists, and it sleeps
		    	// retryDelay ms only after a failed copy.
		    	int tries = 10;
		    	while (tries-- > 0 && !cloudFile.exists())
		    	{
		    		if (!copyFile2(srcFile, cloudFile))
		    		{
			    		Thread.sleep(retryDelay);
		    		}
		    	}
		    	if (cloudFile.exists())
		    	{
		    		String cloud2FileName = filePathCloud;
		    		String cloudLogFile = cloud2FileName + ".err";
		    		File logFile = new File(cloudLogFile);
		    		
		    		if (!logFile.exists())
		    		{
			    		try
						{
			    			logFile.createNewFile();
						}
			    		catch (IOException e) 
			    		{
							return filePathCloud;
						}
		    		}
		    		try
					{
			            //BufferedWriter for performance, true to set append to file flag
			            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 

			            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			            String messageHead = dateFormat.format(new Date());
			            buf.append(filePathCloud);
			            buf.append(" ");
			            buf.append(messageHead);
			            buf.append(System.getProperty("line.separator"));
			            // errorMessage must be non-null. An empty message skips this line.
			            if (!errorMessage.isEmpty())
			            {
			               buf.append(errorMessage);
			               buf.append(System.getProperty("line.separator"));
			            }
			            // No line separator follows the prefix, so the next call's entry continues
			            // on the same line.
			            buf.append(errorPrefix + "# ");
			            buf.close();
					}
					catch (Exception ex)
					{
						addDebugLog("copyCloud2Failed. " + ex.getMessage(), true);
					}
		            
		    		return filePathCloud;
		    	}
		    	else
		    	{
		    		return filePath;
		    	}
			}
	    	catch (Exception ex)
	    	{
				addDebugLog("copyCloud2Failed " + ex.getMessage(), true);
	    		return filePath;
	    	}
    	}
    	else
    	{
    		return filePath;
    	}
    }

    private boolean hasPendingCopy(File currentFile, String baseDirectory)
    {
    	try
    	{
    		// Plain concatenation, so baseDir2 and baseDirectory must carry their own separators.
    		String filePath = baseDir2 + baseDirectory + currentFile.getName();
    		File smartphoneFile = new File(filePath);
        	return (smartphoneFile.exists());
        }
    	catch (Exception ex)
    	{
    		return false;
    	}
    }

    private boolean hasPdfCloudFile(File pdfFile)
    {
    	try
    	{
    		// "scan.pdf" maps to "PDF_scan.cld" under cloudParcelDir. replace is case-sensitive
    		// and affects every ".pdf" in the name.
    		String cloudFilePath = "PDF_" + pdfFile.getName().replace(".pdf", ".cld");
    		File cloudFile = new File(cloudParcelDir + cloudFilePath);
        	return cloudFile.exists();
        }
    	catch (Exception ex)
    	{
    		return false;
    	}
    }

    /**
     * True for an empty list. False at the first file that is missing or has zero length.
     */
    private boolean allFilesNonEmpty(List<String> filePaths)
    {
    	boolean result = true;
    	for (String filePath : filePaths)
    	{
    		File f = new File(filePath);
    		if (!(f.exists() && f.length() != 0))
    		{
    			result = false;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * "A" becomes FE FF 00 41, and an empty string gives just the two BOM bytes. String.format
     * turns null into the text "null".
     */
    public static byte[] toUtf16Bom(String string) {
        final byte[] raw = String.format("%s", string).getBytes(StandardCharsets.UTF_16BE);

        final byte[] bom = new byte[2 + raw.length];
        bom[0] = (byte) 0xFE;
        bom[1] = (byte) 0xFF;
        System.arraycopy(raw, 0, bom, 2, raw.length);
        return bom;
    }



    /**
     * targetDir is a SAF tree URI string. A non-empty destName replaces the base name but keeps
     * the source extension, so "scan_01.pdf" with destName "Invoice" becomes "Invoice.pdf". A
     * source name without a dot throws in substring, and that lands in the catch below.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean saveFileToSaf(final Context context, final String targetDir, final String srcFile, String destName, StringBuilder message)
    {
        String srcFileName = null;
        try
        {
            OutputStream out = null;
            InputStream in = null;
            Uri targetDirUri = Uri.parse(targetDir);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, targetDirUri);

            // Check for SAF write permission
            if (!pickedDir.canWrite())
            {
                String sLastPathSegment = (targetDirUri.getLastPathSegment());
                String msg = String.format("%s (%s)", MainActivity.getLocalizedString("error_permission_write"), Uri.decode(sLastPathSegment));
                message.append(msg);
                return false;
            }

            File file0 = new File(srcFile);
            String sMimeType = MainActivity.getMimeType(file0.getName());
            srcFileName = file0.getName();
            if (!destName.isEmpty())
            {
                srcFileName = String.format("%s%s", destName, srcFileName.substring(srcFileName.lastIndexOf(".")));
            }

            if (pickedDir.findFile(srcFileName) != null)
            {
                String baseName = srcFileName;
                int i = 0;
                // Keeps probing numbered names built from the base name until findFile finds none
                // free. A name already in the folder is never overwritten.
                while (pickedDir.findFile(srcFileName = String.format("%s (%d)%s", stripExtension(baseName), ++i, getExtension(baseName))) != null) {}
            }

            DocumentFile fileCopy = pickedDir.createFile(sMimeType, srcFileName);
            out = context.getContentResolver().openOutputStream(fileCopy.getUri());

            in = new FileInputStream(file0);
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ( (len = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            
        	if (progressListener != null)
        	{
        		// Side files are keyed by the created document's last path segment with ':' turned
        		// into a separator. "primary:Scans/a.pdf" gives baseDir +
        		// "primary/Scans/a.pdf.thumb".
        		String thumbnailFilePath = String.format("%s%s%s", baseDir, fileCopy.getUri().getLastPathSegment().replace(":", File.separator), ".thumb");
        		Bitmap bitmap = null;
                String keywordsFilePath = null;
                StringBuilder keywords = null;
        		// PDFs get a thumbnail and keywords. JPEG and BMP get a thumbnail only, and other
        		// types get neither.
        		if (srcFile.toLowerCase().endsWith(".pdf"))
            	{
        			keywordsFilePath = String.format("%s%s%s", baseDir, fileCopy.getUri().getLastPathSegment().replace(":", File.separator), ".kwds");
        			keywords = new StringBuilder();
            		bitmap = renderPdfPage(srcFile, keywords, PreviewOverlay.getPreviewListViewThumbnailWidth());
            	}
        		else if (srcFile.toLowerCase().endsWith(".jpg") || srcFile.toLowerCase().endsWith(".jpeg") || srcFile.toLowerCase().endsWith(".bmp"))
        		{
            		bitmap = decodeThumbnail(srcFile, PreviewOverlay.getPreviewListViewThumbnailWidth());
        		}
            	if (bitmap != null)
            	{
        			File thumbnailFile = new File(thumbnailFilePath);
        			if (!thumbnailFile.getParentFile().exists())
        			{
        				thumbnailFile.getParentFile().mkdirs();
        			}
        			// An existing thumbnail is kept, not regenerated.
        			if (!thumbnailFile.exists())
        			{
        				if (!saveThumbnailJpeg(bitmap, thumbnailFile))
					{
						addDebugLog(String.format("save2SDCard. File to savie file:%s", thumbnailFile.getAbsolutePath()), true);
					}
        			}
            	}
            	// keywords is set together with keywordsFilePath, so it is non-null whenever the
            	// path is.
            	if (keywordsFilePath != null && keywords.length() > 0)
                {
                    File kwrdFile = new File(keywordsFilePath);
                    if (!kwrdFile.exists())
                    {
                        FileOutputStream fos = null;
                    	try
						{
							kwrdFile.createNewFile();
							fos = new FileOutputStream(kwrdFile);
							OutputStreamWriter oswr = new OutputStreamWriter(fos);
							oswr.append(keywords.toString());
							oswr.close();
						}
						catch (Exception e)
						{
						}
                    	finally
                    	{
                            if (fos != null)
                            {
                                fos.flush();
                                fos.close();
                            }
                        }
                    }
                }
        	}
        }
        catch (Exception ex)
        {
        	String msg = String.format("%s %s", MainActivity.getLocalizedString("error_file_save"), ex.getMessage());
            Log.e(logTag, msg);
            message.append(msg);
            return false;
        }
        return true;
    }

    /**
     * The MIME type and display name come from targetDir itself, through
     * File(targetDir).getName(). If the provider gives the new document a different name, for
     * example to avoid a clash, its URI path is appended to currentMediaPath. Otherwise
     * currentMediaPath is left unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean copyFileToSaf(final Context context, final String srcFile, final String targetDir, StringBuilder currentMediaPath, StringBuilder message)
    {
        OutputStream out = null;
        InputStream in = null;
        try
        {
            Uri targetDirUri = Uri.parse(targetDir);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, targetDirUri);

            // Check for SAF write permission
            if (!pickedDir.canWrite())
            {
                String sLastPathSegment = (targetDirUri.getLastPathSegment());
                String msg = String.format("%s (%s)", MainActivity.getLocalizedString("error_permission_write"), Uri.decode(sLastPathSegment));
                message.append(msg);
                return false;
            }
            File destFile = new File(targetDir);

            String sMimeType = MainActivity.getMimeType(targetDir);

            DocumentFile fileCopy = pickedDir.createFile(sMimeType, destFile.getName());
            if (!fileCopy.getName().equals(destFile.getName()))
            {
                currentMediaPath.append(fileCopy.getUri().getPath());
            }
            out = context.getContentResolver().openOutputStream(fileCopy.getUri());

            File file0 = new File(srcFile);
            in = new FileInputStream(file0);

            byte[] buffer = new byte[8096];
            int len;
            while ( (len = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, len);
            }

            if (progressListener != null)
        	{
        		String thumbnailFilePath = String.format("%s%s%s", baseDir, fileCopy.getUri().getLastPathSegment().replace(":", File.separator), ".thumb");
        		Bitmap bitmap = null;
                String keywordsFilePath = null;
                StringBuilder keywords = null;
                if (srcFile.toLowerCase().endsWith(".pdf"))
            	{
        			keywordsFilePath = String.format("%s%s%s", baseDir, fileCopy.getUri().getLastPathSegment().replace(":", File.separator), ".kwds");
        			keywords = new StringBuilder();
            		bitmap = renderPdfPage(srcFile, keywords, PreviewOverlay.getPreviewListViewThumbnailWidth());
            	}
        		else if (srcFile.toLowerCase().endsWith(".jpg") || srcFile.toLowerCase().endsWith(".jpeg") || srcFile.toLowerCase().endsWith(".bmp") || srcFile.toLowerCase().endsWith(".png"))
        		{
            		bitmap = decodeThumbnail(srcFile, PreviewOverlay.getPreviewListViewThumbnailWidth());
        		}
            	if (bitmap != null)
            	{
        			File thumbnailFile = new File(thumbnailFilePath);
        			if (!thumbnailFile.getParentFile().exists())
        			{
        				thumbnailFile.getParentFile().mkdirs();
        			}
        			if (!thumbnailFile.exists())
        			{
                        if (!saveThumbnailJpeg(bitmap, thumbnailFile))
                        {
                            addDebugLog(String.format("save2SDCard. File to savie file:%s", thumbnailFile.getAbsolutePath()), true);
                        }
        			}
            	}
                if (keywordsFilePath != null && keywords.length() > 0)
                {
                    File kwrdFile = new File(keywordsFilePath);
                    if (!kwrdFile.exists())
                    {
                        FileOutputStream fos = null;
                        try
                        {
                            kwrdFile.createNewFile();
                            fos = new FileOutputStream(kwrdFile);
                            OutputStreamWriter oswr = new OutputStreamWriter(fos);
                            oswr.append(keywords.toString());
                            oswr.close();
                        }
                        catch (Exception e)
                        {
                        }
                        finally
                        {
                            if (fos != null)
                            {
                                fos.flush();
                                fos.close();
                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
        	String msg = String.format("%s SAF Ex:%s", MainActivity.getLocalizedString("error_file_save") , ex.getMessage());
            Log.e(logTag, msg);
            message.append(msg);
            return false;
        }
        finally 
        {
        	// Streams are closed here so they are released on every path, including early returns
        	// and exceptions.
        	try
			{
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} 
        	catch (IOException e)
			{
				e.printStackTrace();
			}
        }
        return true;
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean writeBytesToSaf(final Context context, final String targetDir, byte[] bytes, StringBuilder message)
    {
        try
        {
        	OutputStream out = null;
            Uri targetDirUri = Uri.parse(targetDir);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, targetDirUri);

            // Check for SAF write permission
            if (!pickedDir.canWrite())
            {
            	String sLastPathSegment = (targetDirUri.getLastPathSegment());
                String msg = String.format("%s (%s)", MainActivity.getLocalizedString("error_permission_write"), Uri.decode(sLastPathSegment));
                message.append(msg);
                return false;
            }

			// Name clashes are checked with java.io.File on the targetDir string, not inside the
			// SAF tree. A clash produces "name(1).ext", "name(2).ext" and so on, with no space,
			// unlike saveFileToSaf.
			File destFile = new File(targetDir);
			String pathRenamed = targetDir;
            if (destFile.exists())
            {
            	int i = 0;
            	while ( new File(pathRenamed = String.format("%s%s%s(%d)%s", destFile.getParent(), File.separator, stripExtension(destFile.getName()), ++i, getExtension(destFile.getName()))).exists() ) {}
            	destFile = new File(pathRenamed);
            }
        	
            String sMimeType = MainActivity.getMimeType(pathRenamed);

            DocumentFile fileProcess = pickedDir.createFile(sMimeType, destFile.getName());
            out = context.getContentResolver().openOutputStream(fileProcess.getUri());
            
            out.write(bytes, 0, bytes.length);
            out.close();
        }
        catch (Exception ex)
        {
        	String msg = String.format("%s SAF Ex:%s", MainActivity.getLocalizedString("error_file_save") , ex.getMessage());
            Log.e(logTag, msg);
            message.append(msg);
            return false;
        }
		
        return true;
    }

    /**
     * Returns false only when JPEG compression fails. Errors while opening, writing or closing the
     * file are ignored, so true does not prove the thumbnail reached disk. On true the bitmap has
     * been recycled and must not be used again.
     */
    private boolean saveThumbnailJpeg(Bitmap bitmap, File saveFile)
   	{
    	FileOutputStream outStream = null;
    	try
   	    {
   	       outStream = new FileOutputStream(saveFile);
   	    }
   	    catch (FileNotFoundException ex)
        {
   	    }
   	    
   	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   	   
   	   if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)) // here you set your compression in a scale of 0-100, 100 being the highest quality
   	   {
		   addDebugLog("doThumbnail. Failed to save as JPEG " + saveFile.getAbsolutePath(), true);
   		   return false;
   	   }
   	 
   	   try 
   	   {
			baos.flush();
	   } 
   	   catch (IOException e) 
	   {
	   }
   	   
   	   byte[] imageArray = baos.toByteArray();
   	   try 
   	   {
			outStream.write(imageArray);
	   } 
   	   catch (IOException e) 
	   {	
	   }
	    
   	   try 
   	   {
			outStream.flush();
	   } 
   	   catch (IOException e) 
	   {
	   }
   	  
   	   try
	   {
		   baos.close();
	   } 
	   catch (IOException e) 
	   {
	   }
   	   
   	   try 
   	   {
   		   outStream.close();
   	   } 
   	   catch (IOException e)
   	   {
   	   } 
   	   
   	   if (bitmap != null)
   	   {
   		   bitmap.recycle();
   	   }
   	   return true;
   	}
    
    /**
     * Lists roots of secondary storage volumes. Null entries and the primary app dir are skipped.
     * "/storage/1234-ABCD/Android/data/<pkg>/files/external" is cut to "/storage/1234-ABCD".
     * Returns an empty array without progressListener, and null on any exception.
     */
    private String[] getExtSdCardPaths()
    {
    	try
    	{
	        List<String> paths = new ArrayList<>();
	    	
	    	if (progressListener != null)
	    	{
		        for (File file : progressListener.getContext().getExternalFilesDirs("external")) 
		        {
		            if (file != null && !file.equals(progressListener.getContext().getExternalFilesDir("external"))) 
		            {
		                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
		                if (index < 0) 
				    		{
				    			Log.e(logTag, "Unexpected external file dir: " + file.getAbsolutePath());
				    		} 
		                else 
		                {
		                    String path = file.getAbsolutePath().substring(0, index);
		                    try            
		                    {
		                        // If canonicalisation fails, the uncanonical path is still added.
		                        path = new File(path).getCanonicalPath();
		                    } 
		                    catch (IOException e) 
		                    {
		                    	e.printStackTrace();
				    			Log.e(logTag, String.format("getExtSdCardPaths. Ex:%s", e.getMessage()));
		                    }
		                    paths.add(path);
		                }
		            }
		        }
	    	}
	        return paths.toArray(new String[paths.size()]);
    	}
    	catch (Exception ex)
    	{
			addDebugLog(String.format("getExtSdCardPaths Ex:%s", ex.getMessage()), true);
    		return null;
    	}
    }
    
    /**
     * "primary%3AScans" decodes to "primary:Scans" and yields "primary". Input without a colon
     * comes back whole, and any exception yields "".
     */
    private String getVolumeId(String uri)
    {
    	try
    	{
        	uri = Uri.decode(uri);
        	String[] array = uri.split(":");
        	return new String(array[0]);
    	}
    	catch (Exception ex)
    	{
    		return "";
    	}
    }
    
    /**
     * Returns the last segment of the first secondary volume path, such as "1234-ABCD". It falls
     * back to MainActivity.defaultSdCardId when there is no secondary volume or the lookup
     * returned null. It returns "" only if every parse throws.
     */
    private String getCurrentSdCardId()
    {
    	//1. Try to see if there is any SDCARD
    	String[] volumePaths = getExtSdCardPaths();
    	if (volumePaths != null && volumePaths.length >= 1)
    	{
    		for (String volumePath : volumePaths)
    		{
    			try
    			{
    				return Uri.parse(volumePath).getLastPathSegment();
    			}
    			catch (Exception ex)
    			{
    				Log.e(logTag, String.format("getCurrentSDCardId. Ex:%s", ex.getMessage()));
    				
    			}
    		}
    		return "";
    	}
    	return MainActivity.defaultSdCardId;
    }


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

    /**
     * Static, so these queues are shared by every instance. LinkedBlockingDeque created this way
     * has no capacity limit.
     */
    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<Boolean> resultQueue = new LinkedBlockingDeque<>();
}
