/*
 * Imports the selected JPEG and PDF entries from a file list into the preview area as new media
 * files, doing the work off the UI thread as an AsyncTask. doInBackground first filters the
 * adapter's selected nodes into filePaths. It then handles each path in turn: image bytes are
 * copied into a fresh media file, and each PDF page is rendered to its own JPEG. Every result gets
 * a thumbnail and is added and selected as a preview. Progress is published once per source path,
 * and onPostExecute reports the copied-versus-selected count or the recorded error.
 */
package com.brivetia.skanapp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.f.a.a;

import com.brivetia.skanapp.pdf.GPDFDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

public class CopyFilesTask extends AsyncTask<Void, Integer, Boolean>
{

	private static final String 			TAG = "CopyFilesAsync";

	private ProgressBar						progressBar = null;
	private CloudTransfer 					cloudTransfer = null;
	/**
	 * Read only during the filtering pass at the start of doInBackground.
	 */
	private FileListAdapter					fileNodes = null;
	private ContentResolver					resolver;
	/**
	 * Paths of selected nodes that passed the filter; filled by the first pass of doInBackground
	 * and consumed by the second.
	 */
	private ArrayList<String>				filePaths = new ArrayList<String>();
	/**
	 * Counts every selected node, including rejected ones, so it is both the progress denominator
	 * and the second figure of the result message.
	 */
	private int								selectedCount = 0;
	/**
	 * Incremented once per source that produced output: once per copied image, and once per PDF
	 * with at least one page, however many pages became previews.
	 */
	private int								copiedCount = 0;
	private String							sourceName = null;
	/**
	 * Holds the message of the last caught exception; it stays null after a plain cancellation, so
	 * showResult then shows nothing.
	 */
	private String							errorMessage = null;
	private MainActivity 					activity = null;
	/**
	 * When true, only content-URI nodes are queued and read through the resolver; when false, only
	 * non-content nodes are queued and read as filesystem paths.
	 */
	private boolean							contentMode = false;
	private boolean							indeterminate = true;
	/**
	 * Volatile because cancel() writes it from the caller's thread while the background loop reads
	 * it.
	 */
	private volatile boolean 				cancelled = false;
	/**
	 * Set during filtering when any selected node is rejected; it makes the result message append
	 * the supported formats.
	 */
	private boolean 						hasUnsupported = false;
	
	public CopyFilesTask(FileListAdapter fileNodes,
						 ContentResolver resolver,
						 String sourceName,
						 boolean contentMode,
						 ProgressBar progressBar,
			             CloudTransfer cloudTransfer,
			             MainActivity activity) 
	{
        this.fileNodes = fileNodes;
        this.resolver = resolver;
        this.sourceName = sourceName;
        this.contentMode = contentMode;
        this.progressBar = progressBar;
        // The bar starts indeterminate; doInBackground switches it to determinate only after
        // finding more than one selected node.
        this.indeterminate = true;
        if(this.progressBar != null) {
        	this.progressBar.setIndeterminate(indeterminate);
        }
        this.cloudTransfer = cloudTransfer;
        this.activity = activity;
    }

	/**
	 * An overload distinct from AsyncTask.cancel(boolean) that only sets the flag. The copy loop
	 * checks it at the start of each source path, so the file in progress finishes and the task
	 * then ends with false and no message.
	 */
	public void cancel() {
	    this.cancelled = true;
	}
	
	/**
	 * Case-insensitive check for a .jpeg, .jpg, .bmp or .pdf ending.
	 */
	private boolean isSupported(String source)
	{
		String temp = source.toLowerCase();
		return temp.toLowerCase().endsWith(".jpeg") ||
			   temp.toLowerCase().endsWith(".jpg") ||
			   temp.toLowerCase().endsWith(".bmp") ||
				temp.toLowerCase().endsWith(".pdf");
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		Boolean result = true;
		try
		{
			StringBuilder errors = new StringBuilder();
			copiedCount = 0;
			// First pass: a selected node is queued only if it is a File of type JPEG or PDF whose
			// content flag matches contentMode; any other selected node is still counted but marks
			// hasUnsupported.
			int count = fileNodes.getCount();
			for(int index = 0; index < count; index++)
			{
				FileNode node = fileNodes.getNode(index);
				if(node.isSelected() == true)
				{
					selectedCount++;
					if(node.getNodeType() != FileNodeType.File ||
					  (node.getFileType() != FileType.JPEG && node.getFileType() != FileType.PDF) ||
					  node.isContent() != contentMode)
					{
						hasUnsupported = true;
					}
					else
					{
						filePaths.add(node.getPath());
					}
				}
			}
			
			// A single selection keeps the bar indeterminate; with more, it becomes a percentage
			// bar. The change is posted to the UI thread because this code runs on the background
			// thread.
			if(progressBar != null && indeterminate == true && selectedCount > 1)
			{
				indeterminate = false;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Exceptions from the view are swallowed so the copy carries on.
							progressBar.setIndeterminate(indeterminate);
						} catch(Exception ez) {
						}
					}
				});
			}
	
			double totalPassed = 0;
			File sourceFile = null;
			for(String sourcePath : filePaths)
			{
				String tempPath = null;
				// Fetched once per source path, so every page rendered from one PDF gets the same
				// ".<suffix>" passed to createMediaFile.
				int scansAppSuffix = MainActivity.getScanSuffix();
				if(cancelled == true)
				{
					result = false;
					break;
				}
				else if(contentMode == true)
				{
					// In content mode, a path that does not start with "content:" is skipped
					// without being counted.
					if(sourcePath.startsWith("content:"))
					{
						Uri sourceUri = Uri.parse(sourcePath);
			        	// GPDFDocument is given file paths, so a PDF content URI is first streamed
			        	// into a file under SkanApp/Temp, rendered from there, and that copy is
			        	// deleted afterwards.
			        	if(sourcePath.toLowerCase().endsWith(".pdf"))
			        	{
				        	a documentFile = a.a(activity.getApplicationContext(), sourceUri);
				        	if((documentFile.m() == true) &&
				        	   (documentFile.f() == true) &&
				        	   (documentFile.j() == true))
				        	{
	    			            InputStream inputStream = resolver.openInputStream(sourceUri);
	    			            tempPath = String.format("%s%s%s", MainActivity.getAppDirectory("SkanApp/Temp"), File.separator, documentFile.b());
	    			            File destFile = new File(tempPath);
	    			            
	    			            ReadableByteChannel tempSource = null;
	    					    FileChannel tempDest = null;
	    					    try
	    					    {
	    					        tempSource = Channels.newChannel(inputStream);
	    					        tempDest = new FileOutputStream(destFile).getChannel();
	    					        long pos = 0;
	    					        // Each transferFrom call writes up to 64 KiB at the growing
	    					        // position pos; a return of 0 means the input stream is
	    					        // exhausted and ends the loop.
	    					        long count2 = 65536L;
	    					        long transferred = 0;
	    					        while(true)
	    					        {
	    					        	transferred = tempDest.transferFrom(tempSource, pos, count2);
	    					        	if(transferred > 0)
	    					        	{
	    					        		pos += transferred;
	    					        	}
	    					        	else
	    					        	{
	    					        		break;
	    					        	}
	    					        }
	    					    }
	    					    catch(Exception ez)
	    					    {
	    							// A copy failure records the message and breaks out of the
	    							// per-path loop, abandoning the remaining files; the finally
	    							// block still closes the channels and the stream first.
	    							errorMessage = ez.getMessage();
	    							result = false;
	    							break;
	    					    }
	    					    finally
	    					    {
	    					        if (tempSource != null) {
	    					        	tempSource.close();
	    					        }
	    					        if (tempDest != null) {
	    					        	tempDest.close();
	    					        }
	    					        if(inputStream != null) {
	    					        	inputStream.close();
	    					        }
	    					    }
	    					    
	    					    // Render every page of the temporary PDF copy as a JPEG preview
	    					    StringBuilder workspace = new StringBuilder();
	    					    Bitmap bitmap = null;
	    					    File targetFile = null;
	    					    int pageCount = GPDFDocument.extractPageCount(tempPath);
	    					    // Pages are numbered from 1 to pageCount inclusive, and one
	    					    // workspace builder is shared by all of them; a pageCount of 0
	    					    // skips the loop and leaves copiedCount unchanged.
	    					    for(int pageIndex = 1; pageIndex <= pageCount; pageIndex++)
	    					    {
	    					    	try
	    					    	{
	    					    		bitmap = GPDFDocument.extractImage(tempPath, pageIndex, workspace, null);
	    					    		targetFile = MainActivity.createMediaFile(1, String.format(".%d", scansAppSuffix));
					    			    FileOutputStream fos = new FileOutputStream(targetFile);
					    			    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					    			    fos.flush();
					    			    // Forces the written JPEG to storage before the stream is
					    			    // closed and the file is read back to build its thumbnail.
					    			    fos.getFD().sync();
					    			    fos.close();
	    					    	}
	    					    	catch(Exception ez)
	    					    	{
	    					    		// A render or write failure returns at once: later pages
	    					    		// and files are not processed, and the temporary PDF copy
	    					    		// is left in place.
	    					    		result = false;
	    					    		errorMessage = ez.getMessage();
	    					    		return result;
	    					    	}
	    					    	
	    					    	if((targetFile != null) && (targetFile.exists() == true))
	    					    	{
	    					    		// The preview count is read before adding, so with 3
	    					    		// existing previews the new one is added with index
	    					    		// argument 2 and then selectPreview(3) is called. The
	    					    		// thumbnail is written to SkanApp/Temp/.thumbnails/<media
	    					    		// name>.thumb at the preview list width.
	    					    		int thumbnailPos = AppUtils.getPreviewCount();
	    					    		String thumbnailPath = String.format("%s%s%s%s%s%s", 
										         MainActivity.getAppDirectory("SkanApp/Temp"),
										         File.separator,
										         ".thumbnails",
										         File.separator,
										         targetFile.getName(),
										         ".thumb");
	    					                    AppUtils.createThumbnail(targetFile.getAbsolutePath(),
	    					            	               thumbnailPath,
	    					            			       PreviewOverlay.getPreviewListViewThumbnailWidth());
	    					                	activity.addPreview(targetFile.getAbsolutePath(), thumbnailPos - 1);
	    					                    
	    					                	activity.selectPreview(thumbnailPos);
	    					    	}
	    					    }
	    					    
	    					    if(pageCount > 0)
	    					    {
	    							copiedCount++;
	    					    }
	    					    
	    					    // The temporary copy is removed only after every page has been
	    					    // rendered.
	    					    if(destFile.exists() == true)
	    					    {
	    					    	destFile.delete();
	    					    }
				        	}
			        	}
			        	else
			        	{
			        		// Non-PDF content is streamed straight into a new media file with the
			        		// same 64 KiB loop; it counts as copied if that file exists
			        		// afterwards.
			        		a documentFile = a.a(activity.getApplicationContext(), sourceUri);
				        	if((documentFile.m() == true) &&
				        	   (documentFile.f() == true) &&
				        	   (documentFile.j() == true))
				        	{
	    			            InputStream inputStream = resolver.openInputStream(sourceUri);
	    			            File destFile = MainActivity.createMediaFile(1, String.format(".%d", scansAppSuffix));
	    			            
	    			            ReadableByteChannel tempSource = null;
	    					    FileChannel tempDest = null;
	    					    try
	    					    {
	    					        tempSource = Channels.newChannel(inputStream);
	    					        tempDest = new FileOutputStream(destFile).getChannel();
	    					        long pos = 0;
	    					        long count2 = 65536L;
	    					        long transferred = 0;
	    					        while(true)
	    					        {
	    					        	transferred = tempDest.transferFrom(tempSource, pos, count2);
	    					        	if(transferred > 0)
	    					        	{
	    					        		pos += transferred;
	    					        	}
	    					        	else
	    					        	{
	    					        		break;
	    					        	}
	    					        }
	    					    }
	    					    catch(Exception ez)
	    					    {
	    							errorMessage = ez.getMessage();
	    							result = false;
	    							break;
	    					    }
	    					    finally
	    					    {
	    					        if (tempSource != null) {
	    					        	tempSource.close();
	    					        }
	    					        if (tempDest != null) {
	    					        	tempDest.close();
	    					        }
	    					        if(inputStream != null) {
	    					        	inputStream.close();
	    					        }
	    					    }
	    					    
	    					    if(destFile.exists() == true)
	    					    {
	    							copiedCount++;
	    							int thumbnailPos = AppUtils.getPreviewCount();
	    				    		String thumbnailPath = String.format("%s%s%s%s%s%s", 
								         MainActivity.getAppDirectory("SkanApp/Temp"),
								         File.separator,
								         ".thumbnails",
								         File.separator,
								         destFile.getName(),
								         ".thumb");
	    	                    AppUtils.createThumbnail(destFile.getAbsolutePath(),
	    	            	               thumbnailPath,
	    	            			       PreviewOverlay.getPreviewListViewThumbnailWidth());
	    	                	activity.addPreview(destFile.getAbsolutePath(), thumbnailPos - 1);
	    	                    
	    	                	activity.selectPreview(thumbnailPos);
	    					    }
				        	}
			        	}
					}
				}
				else
				{
					// File mode uses the node path directly as a filesystem path.
					sourceFile = new File(sourcePath);
					// A PDF is rendered page by page straight from its path, with the same
					// per-page output and preview steps as in content mode.
					if(sourcePath.toLowerCase().endsWith(".pdf"))
					{
						// Render every page of the PDF as a JPEG preview
						StringBuilder workspace = new StringBuilder();
						Bitmap bitmap = null;
					    File targetFile = null;
					    int pageCount = GPDFDocument.extractPageCount(sourcePath);
					    for(int pageIndex = 1; pageIndex <= pageCount; pageIndex++)
					    {
					    	try
					    	{
					    		bitmap = GPDFDocument.extractImage(sourcePath, pageIndex, workspace, null);
					    		targetFile = MainActivity.createMediaFile(1, String.format(".%d", scansAppSuffix));
	    			    	    FileOutputStream fos = new FileOutputStream(targetFile);
	    			    	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	    			    	    fos.flush();
	    			    	    fos.getFD().sync();
	    			    	    fos.close();
					    	}
					    	catch(Exception ez)
					    	{
					    		result = false;
					    		errorMessage = ez.getMessage();
					    		return result;
					    	}
					    	
					    	if((targetFile != null) && (targetFile.exists() == true))
					    	{
					    		int thumbnailPos = AppUtils.getPreviewCount();
	    						String thumbnailPath = String.format("%s%s%s%s%s%s", 
								     MainActivity.getAppDirectory("SkanApp/Temp"),
								     File.separator,
								     ".thumbnails",
								     File.separator,
								     targetFile.getName(),
								     ".thumb");
	                    		AppUtils.createThumbnail(targetFile.getAbsolutePath(),
	            	               thumbnailPath,
	            			       PreviewOverlay.getPreviewListViewThumbnailWidth());
	                			activity.addPreview(targetFile.getAbsolutePath(), thumbnailPos - 1);
	                    
	                			activity.selectPreview(thumbnailPos);
					    	}
					    }
					    
					    if(pageCount > 0)
					    {
					    	copiedCount++;
					    }
					}
					else
					{
			            File destFile = MainActivity.createMediaFile(1, String.format(".%d", scansAppSuffix));
			            
			            FileChannel tempSource = null;
					    FileChannel tempDest = null;
					    try
					    {
					        tempSource = new FileInputStream(sourceFile).getChannel();
					        tempDest = new FileOutputStream(destFile).getChannel();
					        long pos = 0;
					        // Copying stops once remaining, which starts at the file length,
					        // reaches zero. For a 100000-byte file, the first call moves 64896
					        // bytes (remaining 35104) and the second moves 35104 (remaining 0). A
					        // third call then returns 0 and ends the loop; an empty file ends
					        // after one call.
					        long remaining = sourceFile.length();
					        long count2 = 64896L;
					        long transferred = 0;
					        while(true)
					        {
					        	transferred = tempDest.transferFrom(tempSource, pos, count2);
					        	if(transferred < 0 || remaining <= 0)
					        	{
					        		break;
					        	}
					        	pos += transferred;
					        	remaining -= transferred;
					        }
					    }
					    catch(Exception ez)
					    {
							errorMessage = ez.getMessage();
							result = false;
							// As in content mode, the finally block closes both channels before
							// the break leaves the per-path loop.
							break;
					    }
					    finally
					    {
					        if (tempSource != null) {
					        	tempSource.close();
					        }
					        if (tempDest != null) {
					        	tempDest.close();
					        }
					    }
			            
			            // Whether the destination exists decides whether it is counted and turned
			            // into a preview.
			            if(destFile.exists() == true)
			            {
			            	copiedCount++;
			            	int thumbnailPos = AppUtils.getPreviewCount();
				    		String thumbnailPath = String.format("%s%s%s%s%s%s", 
							         MainActivity.getAppDirectory("SkanApp/Temp"),
							         File.separator,
							         ".thumbnails",
							         File.separator,
							         destFile.getName(),
							         ".thumb");
		                    AppUtils.createThumbnail(destFile.getAbsolutePath(),
		            	               thumbnailPath,
		            			       PreviewOverlay.getPreviewListViewThumbnailWidth());
		                	activity.addPreview(destFile.getAbsolutePath(), thumbnailPos - 1);
		                    
		                	activity.selectPreview(thumbnailPos);
			            }
					}
				}
				
				// This is a percentage of all selected nodes, not only the queued ones: 2 copied
				// of 3 selected gives 66, so with rejected selections the bar stops short of 100.
				// copiedCount goes along as a second value, but updateProgress reads only the
				// first.
				totalPassed = (float)copiedCount / selectedCount * 100;
				publishProgress((int)totalPassed, copiedCount);
			}
		}
		catch(Exception ez)
		{
			result = false;
			ez.printStackTrace();
			errorMessage = ez.getMessage();
		}

		return result;
	}

	/**
	 * Called on the UI thread through onProgressUpdate; only progress[0], the percentage, is
	 * applied.
	 */
	protected void updateProgress(Integer... progress)
	{
		if(progressBar != null)
		{
			progressBar.setProgress(progress[0]);
		}
	}

	@Override
	protected void onPreExecute()
	{
		if(progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
	}

 	/**
 	 * Always resets and hides the bar first. On success it builds "copied / selected", places it
 	 * in the localized file_copied2preview template with the title_unsaved string, and adds a line
 	 * listing .jpg and .pdf when a selection was rejected. On failure it shows errorMessage only
 	 * if one was recorded.
 	 */
 	protected void showResult(Boolean result)
 	{
		try
		{
			if(progressBar != null)
			{
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
			}
			
			if(result == true)
			{
				String message = String.format("%d / %d",
						                       copiedCount,
						                       selectedCount);
				String textMessage = String.format(MainActivity.getLocalizedString("file_copied2preview"),
                                                   message,
                                                   MainActivity.getLocalizedString("title_unsaved"));
				String moreMessage = "";
				if(hasUnsupported == true)
				{
					moreMessage = String.format("%s %s", 
												MainActivity.getLocalizedString("supported_formats"),
												String.format("%s, %s", ".jpg", ".pdf"));
				}
				activity.showMessage(String.format("%s%s%s",
						                 textMessage,
						                 System.getProperty("line.separator"),
						                 moreMessage),
						    activity.overlay.getToolbarHeight());
			}
			else
			{
				if(errorMessage != null)
				{
					activity.showMessage(errorMessage, activity.overlay.getToolbarHeight());
				}
			}
		}
		catch(Exception ez)
		{
			// Errors while building or showing the message are reported through showError instead.
			activity.showError(ez.getMessage());
		}
 	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}
}
