package com.brivetia.skanapp;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.provider.DocumentsContract;
import android.util.Log;
import com.brivetia.skanapp.messagefactory.MessageFactory;
import com.brivetia.skanapp.messagefactory.ScanMessage;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.DpiUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

 public class AppSettings extends FileObserver {
     private static final String COMPUTER_CFG = "Computer.cfg";
     private static final String UBUNTU_CFG = "Ubuntu.cfg";
     private static final String PDF_CFG = "PDF.cfg";
     private static final String EMAIL_CFG = "Email.cfg";

     public static final String CONTENT_DIR = "SkanApp/Content";
     public static final String CONFIG_DIR = "SkanApp/Config";
     public static final String PDF_DIR = "SkanApp/PDF";
     public static final String FAILED_DIR = "SkanApp/Failed";

     private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

     public static int timeoutMs = 50 * 1000;
     public static int SHORT_DELAY = 5 * 1000;
     public static int RETRY_DELAY_MS = 10 * 1000;
     public static int RAW_POLL_DELAY = 1000;


     public static PageCounts configStore = new PageCounts();


     private Go2GetNetwork network;

     private static List<UUID> folderIds = new ArrayList<UUID>();
     private static List<UUID> pendingEmailIds = new ArrayList<UUID>();

     static class Outcome {
         public boolean enabled;
         public String message;
         public boolean retry;
         public Outcome(boolean enabledIn, String messageIn, boolean retryIn) {
             enabled = enabledIn;
             message = messageIn;
             retry = retryIn;
         }
     };


     private AppContext progressListener;


     public static volatile boolean busy = false;
     public static volatile double progress = 0;
     public static volatile double freeMegabytes = 0;

     // Bit 8: PDF conversion is on; bit 32: JPEGs are kept after conversion
     private static volatile int completedFlags = 0;

     private static final Object computerLock = new Object();
     private static final Object bitmapLock = new Object();


     public final int computerFlag;


     private String baseDir;

     private String audioDir;


     private void processComputerThumbnails()
     {
         String jpegPath = "";
         String kwdsPath = "";

         try {
             if (folderIds.size() == 0) return;

             while (folderIds.size() > 0) {
                 jpegPath = "";
                 kwdsPath = "";

                 UUID key = folderIds.remove(0);


                if (network != null && Go2GetNetwork.requestMessages.containsKey(key)) {
                    ScanMessage message = MessageFactory.parseMessage(Go2GetNetwork.requestMessages.get(key));

                    String relPath = FileNode.getThumbnailDir(message.getRemotePath());
                    String fileName = String.format("%s%s", message.getBaseName(), message.getExtension());
                    jpegPath = String.format("%s%s", FileNode.buildPath(relPath, fileName), ".thumb");


                     StringBuilder responseContent = new StringBuilder();
                    if (!isSameDestinationWifi(message.getThumbnail(), jpegPath, responseContent)) {
                        addDebugLog(responseContent.toString(), true);
                    }

                    String keywordsCollated = message.getMetadata() == null ? "" : message.getMetadata().getKeywords();

                    if (keywordsCollated != null && !keywordsCollated.isEmpty() ) {
                        kwdsPath = String.format("%s%s", FileNode.buildPath(relPath, fileName), ".kwds");
                        FileOutputStream fos = null;
                        File keywordsFile = null;
                        if (keywordsCollated.length() > 0) {
                            keywordsFile = new File(kwdsPath);
                            if (!keywordsFile.exists()) {
                                try {
                                    keywordsFile.createNewFile();
                                    fos = new FileOutputStream(keywordsFile);
                                    OutputStreamWriter writer = new OutputStreamWriter(fos);
                                    writer.append(keywordsCollated.toString());
                                    writer.flush();
                                    writer.close();
                                } catch (Exception ex) {
                                    // keywords are optional
                                } finally {
                                    if (fos != null) {
                                        fos.flush();
                                        fos.close();
                                    }
                                }

                            }
                        }
                    }

                    reportError(jpegPath);
                 }
             }
         }
         catch (Exception ex) {
             addDebugLog(String.format("generateThumbnailsComputer %s", ex.getMessage()), true);
         }
     }

     private void processEmailThumbnails()
     {
         try {
             if (pendingEmailIds.size() == 0) return;
         }
         catch (Exception ex) {
             addDebugLog(String.format("generateThumbnailsComputer %s", ex.getMessage()), true);
         }
     }

     private boolean isSupportedFile(String fileName) {
         boolean rc = false;


         if (fileName.toLowerCase().endsWith(".jpeg") ||
                 fileName.toLowerCase().endsWith(".jpg") ||
                 fileName.toLowerCase().endsWith(".bmp") ||
                 fileName.toLowerCase().endsWith(".pdf") ||
                 fileName.toLowerCase().endsWith(".png")) {
             rc = true;
         }

         return rc;

     }

     private String appendUuid(String fileName) {
         return String.format("%s%s", fileName, UUID.randomUUID());
     }

     private boolean fileExists(String fileName) {
         File fileObj = new File(fileName);

         return fileObj.exists();
     }

     private boolean ensureParentDirectory(String fileName) {
         boolean rc = true;

         try {
             File fileObj = new File(fileName);
             File parentDir = fileObj.getParentFile();

             if (!parentDir.exists()) {
                 parentDir.mkdirs();
             }
         }
         catch (Exception ex) {
             rc = false;
         }

         return rc;
     }


     @TargetApi(21)
     private void importDocumentTree(String configThumbnailName) {
         try {
             if (configThumbnailName.isEmpty()) return;

             ContentResolver cr = progressListener.getContext().getContentResolver();
             Uri treeUri = Uri.parse(configThumbnailName);

             String documentPrefix = String.format("%s%s%s%s%s%s", treeUri.toString(), File.separator, "document", File.separator, Uri.encode(treeUri.getLastPathSegment()), Uri.encode(File.separator));


             String treeUriPath = treeUri.getLastPathSegment().replace(":", File.separator);

             Uri bb = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
             Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));

             Cursor cursor = cr.query(bb, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                     DocumentsContract.Document.COLUMN_MIME_TYPE,
                     DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                     null, null, null);

             FileNode networkFolderNode = null;
             try {
                 while (cursor != null && cursor.moveToNext()) {
                     String lastPathSeg = cursor.getString(0);
                     networkFolderNode = new FileNode(lastPathSeg, treeUri.toString(), FileNodeType.Folder, null);
                     networkFolderNode.register();
                 }
             } finally {
                 if (cursor != null)
                     cursor.close();
             }


             cursor = cr.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                             DocumentsContract.Document.COLUMN_MIME_TYPE,
                             DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                     null, null, null);


             try {
                 int itemsCount = cursor == null ? 0 : cursor.getCount();

                 if (itemsCount > 0) {
                     while (cursor.moveToNext()) {
                         String lastPathSeg = cursor.getString(0);
                         if (lastPathSeg.startsWith(".")) continue;

                         cursor.getString(2);


                         String itemName = String.format("%s%s", documentPrefix, lastPathSeg);

                         if (cursor.getString(1).equals("vnd.android.document/directory")) {

                             new FileNode(lastPathSeg, itemName, FileNodeType.Folder, networkFolderNode).register();
                         } else {

                             FileNode item = new FileNode(lastPathSeg, itemName, FileNodeType.File, networkFolderNode);
                             item.setLocalPath(String.format("%s%s%s", treeUriPath, File.separator, lastPathSeg));
                             item.register();

                             if (isSupportedFile(lastPathSeg)) {
                                 String thumbnailImagePath = "";
                                 String thumbnailKeywordsPath = "";

                                 if (item.isVirtual()) {
                                     thumbnailImagePath = FileNode.buildPath(MainActivity.resolvePath("SkanApp/Temp"), item.getId(), ".thumb");
                                     thumbnailKeywordsPath = FileNode.buildPath(MainActivity.resolvePath("SkanApp/Temp"), item.getId(), ".kwds");
                                 } else {

                                     thumbnailImagePath = FileNode.buildPath(item.getFolderPath(), item.getFileName(), ".thumbnails", ".thumb");
                                     thumbnailKeywordsPath = FileNode.buildPath(item.getFolderPath(), item.getFileName(), ".thumbnails", ".kwds");
                                 }

                                 if (fileExists(thumbnailImagePath)) continue;

                                 if (!ensureParentDirectory(thumbnailImagePath))
                                     continue;

                                 boolean isJpeg = false;
                                 boolean isPDF = false;
                                 String external_file = cursor.getString(1);

                                 String internal_file = appendUuid(baseDir);


                                 if (external_file.equals("image/jpeg") || external_file.equals("image/jpg") || external_file.equals("image/bmp") || external_file.equals("image/gif") || external_file.equals("image/png")) {
                                     isJpeg = true;
                                 } else if (external_file.equals("application/pdf")) {
                                     internal_file = internal_file + ".pdf";
                                     isPDF = true;
                                 }


                                 try {
                                     InputStream is = cr.openInputStream(Uri.parse(itemName));
                                     OutputStream out = new FileOutputStream(new File(internal_file));
                                     byte[] buf = new byte[4096];
                                     int len;


                                     while ((len = is.read(buf)) > 0) {
                                         out.write(buf, 0, len);
                                     }

                                     out.flush();
                                     out.close();

                                     if (isJpeg) {
                                         Bitmap image = decodeThumbnail(internal_file, PreviewOverlay.getPreviewListViewThumbnailWidth());
                                         if (image != null) {
                                             File thumbnailFile = new File(thumbnailImagePath);
                                             if (!thumbnailFile.getParentFile().exists()) {
                                                 thumbnailFile.getParentFile().mkdirs();
                                             }

                                             if (!thumbnailFile.exists()) {
                                                 if (!saveThumbnailJpeg(image, thumbnailFile)) {
                                                     String debugMessage = String.format("save2SDCard. File to savie file:%s", thumbnailFile.getAbsolutePath());
                                                     addDebugLog(debugMessage, true);
                                                 }

                                             }
                                             image.recycle();
                                         }

                                     } else if (isPDF) {
                                         createPdfThumbnail(internal_file, thumbnailImagePath, thumbnailKeywordsPath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                                     }

                                 } catch (Exception ex) {
                                     // skip this document
                                 } finally {
                                     File OBJ = new File(internal_file);
                                     if (OBJ.exists()) {
                                         OBJ.delete();
                                     }
                                 }
                             }
                         }


                     }


                 }
             } finally {
                 if (cursor != null)
                     cursor.close();
             }
         }
         catch (SecurityException ex) {

         }
         catch (Exception ex) {
             ex.printStackTrace();
         }
     }

     private boolean createPdfThumbnail(String pdfpath, String thumbnailPath, String keywordsPath, int width) {
         try {
             File pdfFile = new File(pdfpath);

             if (!pdfFile.exists()) return false;

             StringBuilder collatedKeywords = new StringBuilder();
             Bitmap bitmap = DpiUtils.extractImage(pdfpath, 1, collatedKeywords, null);

             if (bitmap == null) return false;

             // fit the first page into a square thumbnail
             float scale = Math.min(((float) width) / bitmap.getWidth(), ((float) width) / bitmap.getHeight());
             Bitmap outbmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
             Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
             Canvas cv = new Canvas(outbmp);
             Matrix m = new Matrix();
             m.setScale(scale, scale);
             m.postTranslate((width - (scale * bitmap.getWidth())) / 2, (width - (scale * bitmap.getHeight())) / 2);
             cv.drawColor(Color.argb(255, 210, 210, 210));
             cv.drawBitmap(bitmap, m, paint);

             if (!saveJpeg(outbmp, thumbnailPath, 100)) {
                 String errorMessage = String.format("doThumbnailKeywordsPDF. Failed to save as JPEG %s", thumbnailPath);
                 addDebugLog(errorMessage, true);
                 Log.e(logTag, errorMessage);
                 return false;
             }

             bitmap.recycle();
             outbmp.recycle();

             if (collatedKeywords.length() > 0) {
                 File keywordsFile = new File(keywordsPath);
                 if (!keywordsFile.exists()) {
                     FileOutputStream fos = null;
                     try {
                         keywordsFile.createNewFile();
                         fos = new FileOutputStream(keywordsFile);
                         OutputStreamWriter writer = new OutputStreamWriter(fos);
                         writer.append(collatedKeywords.toString());
                         writer.flush();
                         writer.close();
                     } catch (Exception ex) {
                         // keywords are optional
                     } finally {
                         if (fos != null) {
                             fos.flush();
                             fos.close();
                         }
                     }
                 }
             }

             return true;
         } catch (Exception ex) {
             return false;
         }
     }


     private Bitmap renderPdfPage(String pdfpath, StringBuilder responseContent, int width) {


         Bitmap bitmap = null;
         synchronized (computerLock) {
             try {


                 File pdfFile = new File(pdfpath);

                 if (!pdfFile.exists()) return null;

                 bitmap = DpiUtils.extractImage(pdfpath, 1, responseContent, null);

                 if (bitmap == null) return null;


                 // fit the first page into a square thumbnail
                 float scale = Math.min(((float) width) / bitmap.getWidth(), ((float) width) / bitmap.getHeight());
                 Bitmap outbmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                 Canvas cv = new Canvas(outbmp);
                 Matrix m = new Matrix();
                 m.setScale(scale, scale);
                 m.postTranslate((width - (scale * bitmap.getWidth())) / 2, (width - (scale * bitmap.getHeight())) / 2);
                 cv.drawColor(Color.argb(255, 210, 210, 210));
                 cv.drawBitmap(bitmap, m, paint);
                 bitmap.recycle();
                 return outbmp;

             } catch (Exception ex) {
                 bitmap = null;
             }
         }
         return null;
     }



     public static Bitmap makeSquareThumbnail(Bitmap source, int size) {
         Bitmap rc = null;
         synchronized (bitmapLock)
         {
             try {
                 // square conversion
                 float scale = Math.min(((float) size) / source.getWidth(), ((float) size) / source.getHeight());

                 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                 PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

                 rc = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);  // mutable bitmap
                 Canvas cv = new Canvas(rc);           // draw scaled bitmap to mutable bitmap
                 cv.setDrawFilter(setfil);

                 Matrix transform = new Matrix();
                 transform.setScale(scale, scale);
                 transform.postTranslate((size - (scale * source.getWidth())) / 2, (size - (scale * source.getHeight())) / 2);

                 cv.drawColor(Color.argb(255, 210, 210, 210));
                 cv.drawBitmap(source, transform, paint);
             } catch (Exception ex) {
                 rc = null;
             }
         }

         return rc;
     }

     public static boolean createImageThumbnail(String inFilePath, String outFilePath, int size) {
         boolean rc = false;
         synchronized (computerLock)
         {
             try {
                 File file2load = new File(inFilePath);
                 if (file2load.exists()) {
                     File folderObj = new File(outFilePath);

                     File parentDir = folderObj.getParentFile();

                     if (!parentDir.exists()) {
                         parentDir.mkdirs();
                     }


                     Bitmap bitmapOrig = BitmapFactory.decodeFile(inFilePath);
                     Bitmap bitmapNew = null;
                     PaintFlagsDrawFilter setfil;

                     // square conversion
                     float scale = Math.min(((float) size) / bitmapOrig.getWidth(), ((float) size) / bitmapOrig.getHeight());
                     Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                     setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
                     bitmapNew = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                     Canvas cv = new Canvas(bitmapNew);
                     Matrix m = new Matrix();
                     cv.setDrawFilter(setfil);
                     m.setScale(scale, scale);
                     m.postTranslate((size - (scale * bitmapOrig.getWidth())) / 2, (size - (scale * bitmapOrig.getHeight())) / 2);
                     cv.drawColor(Color.argb(255, 210, 210, 210));
                     cv.drawBitmap(bitmapOrig, m, paint);

                     if (saveJpeg(bitmapNew, outFilePath, 100)) {
                         if (bitmapOrig != null) bitmapOrig.recycle();
                         if (bitmapNew != null) bitmapNew.recycle();
                         rc = true;
                     } else {
                         String errorMessage = String.format("doThumbnail. Failed to save as JPEG %s", outFilePath);
                         addDebugLog(errorMessage, true);
                     }


                 }
             } catch (Exception ex) {

             }
         }

         return rc;
     }



     private Bitmap decodeThumbnail(String inFilePath, int size) {
         Bitmap bitmapNew = null;
         synchronized (computerLock)
         {
             try {
                 File file2load = new File(inFilePath);
                 if (file2load.exists()) {
                     Bitmap bitmapOrig = BitmapFactory.decodeFile(inFilePath);


                     PaintFlagsDrawFilter setfil;

                     // square conversion
                     float scale = Math.min(((float) size) / bitmapOrig.getWidth(), ((float) size) / bitmapOrig.getHeight());
                     Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                     setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
                     bitmapNew = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                     Canvas cv = new Canvas(bitmapNew);
                     Matrix m = new Matrix();
                     cv.setDrawFilter(setfil);
                     m.setScale(scale, scale);
                     m.postTranslate((size - (scale * bitmapOrig.getWidth())) / 2, (size - (scale * bitmapOrig.getHeight())) / 2);
                     cv.drawColor(Color.argb(255, 210, 210, 210));
                     cv.drawBitmap(bitmapOrig, m, paint);

                 }
             } catch (Exception ex) {
                 bitmapNew = null;
             }
         }

         return bitmapNew;
     }

     private void generateThumbnailsRecursive(String cifsDir, String thumbnailDir, int listviewWidth) {
         String fileName;
         String thumbnailName;
         File importDirObj;

         String debugMessage = "";



         try {
             importDirObj = new File(cifsDir);
             boolean isHidden = importDirObj.isHidden();



             if (!isHidden) {
                 fileName = String.format("%s%s", withTrailingSeparator(cifsDir), thumbnailDir);
                 File dirObj = new File(fileName);

                 if (!dirObj.exists()) {
                     dirObj.mkdir();
                 }
             }


             ArrayList<String> importDirCollection = new ArrayList<String>();

             File[] directoryListing = importDirObj.listFiles();
             if (directoryListing != null && directoryListing.length > 0) {

                 for (File child : directoryListing) {

                     if (child.isHidden() || isHidden) {
                         if (child.isFile()) {
                             if (child.getName().endsWith(".thumb")) {
                                 String newFileName = new File(child.getParent()).getParent();


                                 String origonalFileName = child.getName();
                                 int sfxIndex = origonalFileName.indexOf(".thumb");
                                 if (sfxIndex > 0) {
                                     origonalFileName = origonalFileName.substring(0, sfxIndex);

                                     newFileName = String.format("%s%s%s", new File(newFileName).getAbsolutePath(), File.separator, origonalFileName);
                                     File JPegOrPdfFileObj = new File(newFileName);

                                     if (!JPegOrPdfFileObj.exists()) {
                                         // Clean up
                                         String keywordDirPath = String.format("%s%s%s%s", child.getParent(), File.separator, JPegOrPdfFileObj.getName(), ".kwds");

                                         child.delete();
                                         File keywordFile = new File(keywordDirPath);
                                         if (keywordFile.exists())
                                             keywordFile.delete();
                                     }
                                 }
                             }

                         } else if (child.isDirectory()) {
                             importDirCollection.add(child.getAbsolutePath());
                         }
                         continue;
                     }
                     if (child.isDirectory()) {
                         importDirCollection.add(child.getAbsolutePath());
                     } else {
                         fileName = child.getAbsolutePath();
                         thumbnailName = String.format("%s%s%s%s", cifsDir, thumbnailDir, child.getName(), ".thumb");


                         File thumbFile = new File(thumbnailName);
                         String thumbDirPath = "";

                         if (!thumbFile.exists()) {
                             if (fileName.toLowerCase().endsWith(".pdf")) {
                                 thumbDirPath = String.format("%s%s%s%s", cifsDir, thumbnailDir, child.getName(), ".kwds");
                                 createPdfThumbnail(fileName, thumbnailName, thumbDirPath, listviewWidth);
                             } else if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".bmp") || fileName.toLowerCase().endsWith(".png")) {
                                 createImageThumbnail(fileName, thumbnailName, listviewWidth);
                             }


                         }
                     }
                 }//for


             }

             for (String folderPath : importDirCollection) {
                 generateThumbnailsRecursive(withTrailingSeparator(folderPath), thumbnailDir, listviewWidth);
             }


         } catch (Exception ex) {
             debugMessage = String.format("doThumbnails.%s", ex.getLocalizedMessage());
             addDebugLog(debugMessage, true);
         }
     }


     private int getPdfFlag(DestinationType destinationModel) {

         int rc = 0;

         CloudParcel deviceInfo = null;

         try {
             deviceInfo = readCloudParcel(destinationModel);

             if (deviceInfo == null) return rc;


             if (destinationModel == DestinationType.Smartphone
                     && !Boolean.parseBoolean(deviceInfo.getField(FieldType.DeleteJPEGsUponConvert2PDF))) {
                 rc = 32;
             }

             if (Boolean.parseBoolean(deviceInfo.getField(FieldType.Enabled))
                     && Boolean.parseBoolean(deviceInfo.getField(FieldType.Convert2Pdf))
                     ) {
                 rc |= 8;
             }

         } catch (Exception ex) {

             Log.e(logTag, String.format("getIsPdfOnDeleteJpegFlag. Ex:%s", ex.getMessage()));
         }
         catch (Throwable ex) {

         }

         return rc;
     }

     private int getPdfOnDeleteFlags() {
         int rc = 0;

         try
         {
            rc = getPdfFlag(DestinationType.Smartphone);

             if ((rc & 8) > 0) return rc;

             if (Build.VERSION.SDK_INT < 21) {
                 rc = getPdfFlag(DestinationType.SDCard) | rc;

                 if ((rc & 8) > 0) return rc;
             }

             rc = getPdfFlag(DestinationType.Email) | rc;

             if ((rc & 8) > 0) return rc;

             rc = getPdfFlag(DestinationType.Computer) | rc;

         }
         catch (Throwable ex) {

         }

         return rc;
     }

     private boolean updateStorageStatus() {

         File root = new File(audioDir);


         long availableSpace = root.getUsableSpace();
         long sumAudio = 0;

         File[] inputFiles = root.listFiles();

         if (inputFiles != null && inputFiles.length > 0) {
             for (File fileObj : inputFiles) {
                 sumAudio += fileObj.length();
             }
          }

         double sumDiskConsumtion = 0;
         boolean isPDFOnDelete = (completedFlags & 8) > 0;


         sumDiskConsumtion = isPDFOnDelete ? sumAudio * 2.5 :  sumAudio;
         sumDiskConsumtion += isPDFOnDelete ? 0 : 10000 * 1000;

         long requiredSpace = (long) sumDiskConsumtion;

         requiredSpace += (completedFlags & 32) > 0 ? sumAudio : 0;

         progress = requiredSpace / 1000000L;
         freeMegabytes = availableSpace / 1000000L;

         busy = requiredSpace > availableSpace;

         return busy;
     }

}
