/*
 * Copies the JPEG and PDF items selected in a FilesAdapter into new capture image files, in a
 * background task. Sources are either content URIs (SAF) or plain file paths, and one constructor
 * flag sets which kind for the whole run. Images are copied byte for byte. PDFs are rendered page
 * by page into JPEG files through GPDFDocument, and a SAF PDF is first copied to a temporary file.
 * Each new image gets a thumbnail and is reported to the activity as a preview. Progress goes to
 * the optional ProgressBar, and a summary or error message is shown when the task ends.
 */
package com.brivetia.skanapp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.brivetia.skanapp.pdf.GPDFDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

public class CopyFilesAsync extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "CopyFilesAsync";
	private ProgressBar mPB = null;
	private CloudTransfer mCloudTransfer = null;
	private FilesAdapter mFA = null;
	private ContentResolver mCR = null;
	/**
	 * Filled in doInBackground with the paths of the selected items that passed the type filter,
	 * in adapter order.
	 */
	private ArrayList<String> mPaths = new ArrayList<String>();
	/**
	 * Counts every selected item, rejected ones included, so it is the denominator for both the
	 * progress percent and the "done / selected" summary.
	 */
	private int mChildCountSrc = 0;
	/**
	 * Counts sources that produced output: one per copied image and one per PDF with at least one
	 * page, not one per page.
	 */
	private int mChildCountDest = 0;
	private String mDestinationFolder = null;
	private String mErrMsg = null;
	private MainActivity mActivity = null;

    private boolean mIsSourceSAF = false;
	private boolean mPBIsIndeterminate = true;
	/**
	 * Volatile because doStop sets it from another thread while the background loop reads it.
	 */
	private volatile boolean _doStop = false;
	/**
	 * When set, the success message gets an extra line that lists the supported formats.
	 */
	private boolean mInvalidFormatDetected = false;

	/**
	 * The bar starts indeterminate. doInBackground switches it to determinate only when more than
	 * one item is selected.
	 */
	public CopyFilesAsync(FilesAdapter FA, ContentResolver CR, String detinationFolder, boolean isSourceSAF, ProgressBar pb, CloudTransfer cloudTransfer, MainActivity activity) {
		mFA = FA;
		mCR = CR;
		mDestinationFolder = detinationFolder;
		mIsSourceSAF = isSourceSAF;
		mPB = pb;
		mPBIsIndeterminate = true;
		if (mPB != null)
			mPB.setIndeterminate(mPBIsIndeterminate);
		mCloudTransfer = cloudTransfer;
		mActivity = activity;
	}

	/**
	 * The flag is checked only before each source starts, so the file or PDF being processed is
	 * finished first. The task then returns false with no error message, so onPostExecute shows
	 * nothing.
	 */
	public void doStop() {
		_doStop = true;
	}

	private boolean canDoThumbnail(String s) {
		s = s.toLowerCase();
		return (s.toLowerCase().endsWith(".jpeg") || s.toLowerCase().endsWith(".jpg") || s.toLowerCase().endsWith(".bmp") || s.toLowerCase().endsWith(".pdf"));
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean result = false;

		try {
			StringBuilder keywords = new StringBuilder();
			mChildCountDest = 0;
			int count = mFA.getCount();
			FileNode fn;

			// Keeps only File nodes of type JPEG or PDF whose SAF flag matches mIsSourceSAF. For
			// example, if three items are selected and one is a PNG, mChildCountSrc becomes 3 and
			// mPaths holds 2 entries.
			for (int i = 0; i < count; i++) {
				fn = mFA.getItem(i);
				if (fn.isSelected()) {
					mChildCountSrc++;

					if (fn.getNodeType() == FileNodeType.File && (fn.getFileType() == FileType.JPEG || fn.getFileType() == FileType.PDF) && fn.isSAFType() == mIsSourceSAF)
						mPaths.add(fn.getPath());
					else
						mInvalidFormatDetected = true;
				}
			}

			if (mPB != null && mPBIsIndeterminate && mChildCountSrc > 1) {
				mPBIsIndeterminate = false;
				// doInBackground runs off the UI thread, so the ProgressBar change is posted to
				// the activity's UI thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mPB.setIndeterminate(mPBIsIndeterminate);
						} catch (Exception e) { }
					}
				});
			}

			for (String src : mPaths) {
				// Read again for each source. It becomes the ".%d" suffix argument when the output
				// files are created.
				int groupId = MainActivity.getCurrentGroupId_OT();
				if (_doStop) {
					return false;
				}

				if (mIsSourceSAF) {
					// A SAF path that is not a content URI is skipped silently. It is not counted,
					// but progress is still published for it.
					if (src.startsWith("content:")) {
						Uri uri = Uri.parse(src);
						// The PDF branch is chosen by a ".pdf" suffix on the path string, in any
						// case, not by FileType.
						if (!src.toLowerCase().endsWith(".pdf")) {
							DocumentFile sourceFile = DocumentFile.fromSingleUri(mActivity.getApplicationContext(), uri);
							// A document that is missing, is not a file or cannot be read is
							// skipped without setting an error.
							if (sourceFile.exists() && sourceFile.isFile() && sourceFile.canRead()) {
								InputStream input = mCR.openInputStream(uri);
								File destinationFile = MainActivity.getOutputDCIMMediaFilePerm(1, String.format(".%d", groupId));
								ReadableByteChannel inputChannel = null;
								FileChannel outputChannel = null;

								try {
									inputChannel = Channels.newChannel(input);
									outputChannel = new FileOutputStream(destinationFile).getChannel();

									// Copies in 64 KiB chunks, moving the write position forward
									// after each chunk, until a transfer returns 0 bytes.
									long size = 0x10000;
									long position = 0;
									long count2 = 0;

									while ((count2 = outputChannel.transferFrom(inputChannel, position, size)) > 0) {
										position += count2;
									}
								} catch (Exception e) {
									mErrMsg = e.getMessage();
									return false;
								} finally {
									if (inputChannel != null) {
										inputChannel.close();
									}

									if (outputChannel != null) {
										outputChannel.close();
									}

									if (input != null) {
										input.close();
									}
								}

								if (destinationFile.exists()) {
									mChildCountDest++;

									int totalCount = AppSettings.getPendingCaptureCount();
									// For a destination named IMG.jpg, this builds
									// "<Temp>/.thumbnails/IMG.jpg.thumb" under the SkanApp/Temp
									// folder.
									String thumbnailPathName = String.format("%s%s%s%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, ".thumbnails", File.separator, destinationFile.getName(), ".thumb");
									AppSettings.createImageThumbnail(destinationFile.getAbsolutePath(), thumbnailPathName, PreviewOverlay.getPreviewListViewThumbnailWidth());
									mActivity.onPreviewAvailable_OT(destinationFile.getAbsolutePath(), totalCount - 1);
									mActivity.onPreviewTotalChanged_OT(totalCount);

								}
							}
						} else { //PDF
							DocumentFile sourceFile = DocumentFile.fromSingleUri(mActivity.getApplicationContext(), uri);
							if (sourceFile.exists() && sourceFile.isFile() && sourceFile.canRead()) {
								InputStream input = mCR.openInputStream(uri);
								// The PDF is copied under its document display name into
								// SkanApp/Temp, because the renderer below takes a file path. The
								// temporary file is deleted after its pages are rendered.
								String fileNameTemp = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, sourceFile.getName());
								File destinationFile = new File(fileNameTemp);
								ReadableByteChannel inputChannel = null;
								FileChannel outputChannel = null;

								try {
									inputChannel = Channels.newChannel(input);
									outputChannel = new FileOutputStream(destinationFile).getChannel();

									long size = 0x10000;
									long position = 0;
									long count2 = 0;

									while ((count2 = outputChannel.transferFrom(inputChannel, position, size)) > 0) {
										position += count2;
									}
								} catch (Exception e) {
									mErrMsg = e.getMessage();
									return false;
								} finally {
									if (inputChannel != null) {
										inputChannel.close();
									}

									if (outputChannel != null) {
										outputChannel.close();
									}

									if (input != null) {
										input.close();
									}
								}

								// Cleared once per PDF and passed to extractImage for every page
								// of that PDF.
								keywords.setLength(0);
								int pages = GPDFDocument.extractPageCount(fileNameTemp);
								// Pages are numbered from 1. A page count of 0 or less renders
								// nothing and the PDF is not counted.
								for (int i = 1; i <= pages; i++) {
									File outputPicture;

									try{
										Bitmap bitmap = GPDFDocument.extractImage(fileNameTemp, i, keywords, null);

										outputPicture = MainActivity.getOutputDCIMMediaFilePerm(1, String.format(".%d", groupId));

										FileOutputStream fos = new FileOutputStream(outputPicture);
										// Saves at JPEG quality 100. flush and sync push the bytes
										// to storage before the file is read back for its
										// thumbnail.
										bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
										fos.flush();
										fos.getFD().sync();
										fos.close();
									}
									catch(Exception x) {
										mErrMsg = x.getMessage();
										return false;
									}

									if((outputPicture!=null) && outputPicture.exists()) {
										int totalCount = AppSettings.getPendingCaptureCount();
										String thumbnailPathName = String.format("%s%s%s%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, ".thumbnails", File.separator, outputPicture.getName(), ".thumb");
										AppSettings.createImageThumbnail(outputPicture.getAbsolutePath(), thumbnailPathName, PreviewOverlay.getPreviewListViewThumbnailWidth());
										mActivity.onPreviewAvailable_OT(outputPicture.getAbsolutePath(), totalCount - 1);
										mActivity.onPreviewTotalChanged_OT(totalCount);
									}
								}

								// A multi-page PDF adds only 1 here, so the summary counts
								// sources, not pages.
								if (pages > 0)
									mChildCountDest++;

								if (destinationFile.exists())
									destinationFile.delete();
							}
						}
					}
				} else {
					File sourceFile = new File(src);

					if (!src.toLowerCase().endsWith(".pdf")) { // copy just the file to the detination folder
						int totalCount = 0;
						File destinationFile = MainActivity.getOutputDCIMMediaFilePerm(1, String.format(".%d", groupId));
						FileChannel inputChannel = null;
						FileChannel outputChannel = null;

						try {
							inputChannel = new FileInputStream(sourceFile).getChannel();
							outputChannel = new FileOutputStream(destinationFile).getChannel();

							// size holds the bytes still to copy. For example, a 100000-byte file
							// is copied as 64896 bytes (0xFD80) and then 35104 bytes, and the loop
							// stops when size reaches 0.
							long size = sourceFile.length();
							long position = 0;
							long count2 = 0;

							while ((count2 = outputChannel.transferFrom(inputChannel, position, 0xFD80)) >= 0 && size > 0) {
								position += count2;
								size -= count2;
							}
						} catch (Exception e) {
							mErrMsg = e.getMessage();
							return false;
						} finally {
							if (inputChannel != null) {
								inputChannel.close();
							}

							if (outputChannel != null) {
								outputChannel.close();
							}
						}

						if (destinationFile.exists()) {
							mChildCountDest++;

							totalCount = AppSettings.getPendingCaptureCount();
							String thumbnailPathName = String.format("%s%s%s%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, ".thumbnails", File.separator, destinationFile.getName(), ".thumb");
							AppSettings.createImageThumbnail(destinationFile.getAbsolutePath(), thumbnailPathName, PreviewOverlay.getPreviewListViewThumbnailWidth());
							mActivity.onPreviewAvailable_OT(destinationFile.getAbsolutePath(), totalCount - 1);
							mActivity.onPreviewTotalChanged_OT(totalCount);
						}
					} else { //PDF
						// A local PDF path goes straight to the renderer with no temporary copy.
						keywords.setLength(0);
						int pages = GPDFDocument.extractPageCount(src);
						for (int i = 1; i <= pages; i++) {
							File outputPicture;

							try{
								Bitmap bitmap = GPDFDocument.extractImage(src, i, keywords, null);

								outputPicture = MainActivity.getOutputDCIMMediaFilePerm(1, String.format(".%d", groupId));

								FileOutputStream fos = new FileOutputStream(outputPicture);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.flush();
								fos.getFD().sync();
								fos.close();
							}
							catch(Exception x3) {
								mErrMsg = x3.getMessage();
								return false;
							}

							if((outputPicture!=null) && outputPicture.exists()) {
								int totalCount = AppSettings.getPendingCaptureCount();
								String thumbnailPathName = String.format("%s%s%s%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, ".thumbnails", File.separator, outputPicture.getName(), ".thumb");
								AppSettings.createImageThumbnail(outputPicture.getAbsolutePath(), thumbnailPathName, PreviewOverlay.getPreviewListViewThumbnailWidth());
								mActivity.onPreviewAvailable_OT(outputPicture.getAbsolutePath(), totalCount - 1);
								mActivity.onPreviewTotalChanged_OT(totalCount);
							}
						}

						if (pages > 0)
							mChildCountDest++;
					}
				}
				// Uses float division over all selected items, so 2 done out of 4 selected gives
				// 50. onProgressUpdate uses only the first value.
				publishProgress((int) (((float) mChildCountDest / mChildCountSrc) * 100), mChildCountDest);
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			mErrMsg = e.getMessage();
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mPB != null) {
			mPB.setProgress(values[0]);
		}
	}

	@Override
	protected void onPreExecute() {
		if (mPB != null) {
			mPB.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			if (mPB != null) {
				mPB.setProgress(0);
				mPB.setVisibility(View.GONE);
			}

			if (result) {
				// Example summary text: "2 / 3", meaning sources produced out of items selected.
				String info = String.format("%d / %d", mChildCountDest, mChildCountSrc);
				String msg = String.format(MainActivity.getString("file_copied2preview"), info, MainActivity.getString("title_unsaved"));
				String headerMessage = "";

				if (mInvalidFormatDetected) {
					String mMsgUnsupported = String.format("%s %s", MainActivity.getString("supported_formats"), String.format("%s, %s", ".jpg", ".pdf"));
					headerMessage = String.format("%s", mMsgUnsupported);
				}
				mActivity.showMessageTop(String.format("%s%s%s", msg, System.getProperty("line.separator"), headerMessage), mActivity.mPreview.getToolbarHeight());
			} else {
				// A failure with no stored message, such as a stop, shows nothing.
				if(mErrMsg != null){
					mActivity.showMessageTop(mErrMsg, mActivity.mPreview.getToolbarHeight());
				}
			}
		} catch (Exception e) {
			mActivity.showMessage(e.getMessage());
		}
	}
}
