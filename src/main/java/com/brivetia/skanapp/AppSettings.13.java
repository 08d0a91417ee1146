package com.brivetia.skanapp;

import android.os.FileObserver;
import android.util.Log;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppSettings extends FileObserver {

    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String THUMBNAILS_DIR = ".thumbnails";

    /**
     * The timestamp is fixed when the class loads, so each process start logs under its own tag.
     */
    private static String logTag = "CloudTransferObserver_"+
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    public static int timeoutMs = 50000;

    private static LinkedBlockingDeque<String> ubuntuQueue = new LinkedBlockingDeque<>();
    public static long totalBytes = 0;
    private static final Object lock4 = new Object();

    // Expected byte size of each downloadable OCR data file, keyed by file name
    private static Hashtable<String, Integer> expectedSizes = new Hashtable<String, Integer>();

    /**
     * Result holder with public mutable fields; values are stored as given, without copying or
     * checks.
     */
    static class Outcome {

        public Outcome(boolean enabled, String message, boolean keepExisting) {
            this.enabled = enabled;
            this.message = message;
            this.keepExisting = keepExisting;
        }

        public boolean enabled;
        public String message;
        public boolean keepExisting;
    }

    /**
     * Sizes must match the served files byte for byte, since downloadFile treats any other length
     * as failure. Calling this again only overwrites entries with the same values.
     */
    private static void initExpectedSizes() {
        expectedSizes.put("afr.traineddata", 5198548);
        expectedSizes.put("amh.traineddata", 2953500);
        expectedSizes.put("ara.cube.bigrams", 101864);
        expectedSizes.put("ara.cube.fold", 4);
        expectedSizes.put("ara.cube.lm", 241);
        expectedSizes.put("ara.cube.nn", 840360);
        expectedSizes.put("ara.cube.params", 251);
        expectedSizes.put("ara.cube.size", 20043926);
        expectedSizes.put("ara.cube.word-freq", 1233120);
        expectedSizes.put("ara.traineddata", 6315068);
        expectedSizes.put("asm.traineddata", 15827072);
        expectedSizes.put("aze.traineddata", 6615244);
        expectedSizes.put("aze_cyrl.traineddata", 2782893);
        expectedSizes.put("bel.traineddata", 6822594);
        expectedSizes.put("ben.traineddata", 15552533);
        expectedSizes.put("bod.traineddata", 25231676);
        expectedSizes.put("bos.traineddata", 5432328);
        expectedSizes.put("bul.traineddata", 6026234);
        expectedSizes.put("cat.traineddata", 5356190);
        expectedSizes.put("ceb.traineddata", 1686752);
        expectedSizes.put("ces.traineddata", 11896327);
        expectedSizes.put("chi_sim.traineddata", 42089623);
        expectedSizes.put("chi_tra.traineddata", 56692327);
        expectedSizes.put("chr.traineddata", 1083194);
        expectedSizes.put("cym.traineddata", 3789352);
        expectedSizes.put("dan.traineddata", 7340575);
        expectedSizes.put("deu.traineddata", 13367187);
        expectedSizes.put("dzo.traineddata", 3310882);
        expectedSizes.put("ell.traineddata", 5422512);
        expectedSizes.put("eng.traineddata", 21876550);
        expectedSizes.put("enm.traineddata", 2105888);
        expectedSizes.put("epo.traineddata", 6602178);
        expectedSizes.put("est.traineddata", 9644486);
        expectedSizes.put("eus.traineddata", 4969647);
        expectedSizes.put("fas.traineddata", 4803733);
        expectedSizes.put("fin.traineddata", 13274908);
        expectedSizes.put("fra.traineddata", 14044118);
        expectedSizes.put("frk.traineddata", 16451109);
        expectedSizes.put("frm.traineddata", 15831815);
        expectedSizes.put("full_urls.txt", 10010);
        expectedSizes.put("gle.traineddata", 3482557);
        expectedSizes.put("glg.traineddata", 5520499);
        expectedSizes.put("grc.traineddata", 5182527);
        expectedSizes.put("guj.traineddata", 10622356);
        expectedSizes.put("hat.traineddata", 1349947);
        expectedSizes.put("heb.traineddata", 4339016);
        expectedSizes.put("hin.cube.bigrams", 68986);
        expectedSizes.put("hin.cube.fold", 1);
        expectedSizes.put("hin.cube.lm", 211);
        expectedSizes.put("hin.cube.nn", 7282948);
        expectedSizes.put("hin.cube.params", 262);
        expectedSizes.put("hin.cube.word-freq", 1212017);
        expectedSizes.put("hin.tesseract_cube.nn", 660);
        expectedSizes.put("hin.traineddata", 14152165);
        expectedSizes.put("hrv.traineddata", 9135966);
        expectedSizes.put("hun.traineddata", 12213770);
        expectedSizes.put("iku.traineddata", 995246);
        expectedSizes.put("ind.traineddata", 6503178);
        expectedSizes.put("isl.traineddata", 6098683);
        expectedSizes.put("ita.traineddata", 14210569);
        expectedSizes.put("ita_old.traineddata", 14059263);
        expectedSizes.put("jav.traineddata", 4404351);
        expectedSizes.put("jpn.traineddata", 33072615);
        expectedSizes.put("kan.traineddata", 35657050);
        expectedSizes.put("kat.traineddata", 6219735);
        expectedSizes.put("kat_old.traineddata", 659343);
        expectedSizes.put("kaz.traineddata", 4529022);
        expectedSizes.put("khm.traineddata", 48851416);
        expectedSizes.put("kir.traineddata", 5502225);
        expectedSizes.put("kor.traineddata", 13309831);
        expectedSizes.put("kur.traineddata", 2020502);
        expectedSizes.put("lao.traineddata", 21118927);
        expectedSizes.put("lat.traineddata", 6028030);
        expectedSizes.put("lav.traineddata", 7802105);
        expectedSizes.put("lit.traineddata", 8916163);
        expectedSizes.put("mal.traineddata", 8786470);
        expectedSizes.put("mar.traineddata", 14237379);
        expectedSizes.put("mkd.traineddata", 3837583);
        expectedSizes.put("mlt.traineddata", 5118233);
        expectedSizes.put("msa.traineddata", 6495742);
        expectedSizes.put("mya.traineddata", 69770179);
        expectedSizes.put("nep.traineddata", 15862542);
        expectedSizes.put("nld.traineddata", 17098919);
        expectedSizes.put("nor.traineddata", 8262167);
        expectedSizes.put("ori.traineddata", 7900659);
        expectedSizes.put("pan.traineddata", 10212006);
        expectedSizes.put("pol.traineddata", 13918058);
        expectedSizes.put("por.traineddata", 12914622);
        expectedSizes.put("pus.traineddata", 2493826);
        expectedSizes.put("ron.traineddata", 7957608);
        expectedSizes.put("rus.traineddata", 16152507);
        expectedSizes.put("san.traineddata", 22747749);
        expectedSizes.put("sin.traineddata", 6793740);
        expectedSizes.put("slk.traineddata", 9126966);
        expectedSizes.put("slv.traineddata", 6824064);
        expectedSizes.put("spa.traineddata", 15953087);
        expectedSizes.put("spa_old.traineddata", 16733751);
        expectedSizes.put("sqi.traineddata", 6587325);
        expectedSizes.put("srp.traineddata", 4611681);
        expectedSizes.put("srp_latn.traineddata", 6093392);
        expectedSizes.put("swa.traineddata", 3861506);
        expectedSizes.put("swe.traineddata", 9460295);
        expectedSizes.put("syr.traineddata", 2734020);
        expectedSizes.put("tam.traineddata", 5118600);
        expectedSizes.put("tel.traineddata", 39318860);
        expectedSizes.put("tgk.traineddata", 1119022);
        expectedSizes.put("tgl.traineddata", 4114554);
        expectedSizes.put("tha.traineddata", 13565168);
        expectedSizes.put("tir.traineddata", 1806235);
        expectedSizes.put("tur.traineddata", 14069931);
        expectedSizes.put("uig.traineddata", 2017575);
        expectedSizes.put("ukr.traineddata", 8043189);
        expectedSizes.put("urd.traineddata", 4825658);
        expectedSizes.put("uzb.traineddata", 4286554);
        expectedSizes.put("uzb_cyrl.traineddata", 3342311);
        expectedSizes.put("vie.traineddata", 6096118);
        expectedSizes.put("yid.traineddata", 4238718);
    }

    /**
     * Returns the expected byte size for a known name, or -1 for an empty or unlisted name. A null
     * name throws NullPointerException from isEmpty().
     */
    private static long getFileSize(final String filename) {
        if (!filename.isEmpty()) {
            // Every lookup returns -1 until initExpectedSizes has filled the table.
            if (expectedSizes.containsKey(filename)) {
                return expectedSizes.get(filename);
            }
        }
        return -1;
    }

    /**
     * Serialized on the static lock4, so only one download runs at a time across all instances.
     * Returns true only when the bytes read equal the expected size from expectedSizes; names
     * missing from the table give -1, which no byte count can match, so they always return false.
     * Any exception is logged and also yields false.
     */
    private boolean downloadFile(InputStream inputStream, URL url, HttpURLConnection conn, String targetFile, final String fileName) {
        synchronized (lock4) {
            DataInputStream dis = null;
            FileOutputStream fos = null;

            try {
                long totalBytesDownloaded = 0;
                long fileLength = getFileSize(fileName);

                dis = new DataInputStream(url.openStream());
                byte[] buffer = new byte[1024];
                int length;
                if (fileLength > 0) {
                    notifyCode(132, String.format("%d%%",
                            (int) (totalBytesDownloaded / (float) fileLength)));
                }

                File file = new File(targetFile);
                // Opening the stream truncates any existing file at targetFile, so a failed or
                // short download leaves only the partial data there.
                fos = new FileOutputStream(file);
                // Progress is reported about every 102400 bytes (200 * 512), not on every read.
                // With 1024-byte reads that is once per 100 reads.
                int totalFlush = 200 * 512;
                int lastFlush = totalFlush;
                while ((length = dis.read(buffer)) > 0) {

                    fos.write(buffer, 0, length);

                    totalBytesDownloaded += length;
                    lastFlush = lastFlush - length;
                    // The countdown restarts at the full interval instead of carrying the
                    // overshoot, so reads shorter than the buffer can stretch an interval past
                    // 102400 bytes.
                    if (lastFlush <= 0) {
                        lastFlush = totalFlush;
                        if (fileLength > 0) {
                            // Percent of the expected size. For example, 102400 of 21876550 bytes
                            // gives about 0.47, shown as "0.5% T"; values of 1 or more are
                            // truncated to whole numbers.
                            float percent = (totalBytesDownloaded * 100) / (float) fileLength;

                            // Update last file's download progress in screen
                            notifyCode(132, percent < 1 ?
                                    String.format("%.1f%% T", percent) :
                                    String.format("%d%% T", (int) percent)
                            );
                        } else {
                            // Size unknown: report progress without a percentage
                            notifyCode(132, "");
                        }
                    }
                }

                Log.d(logTag, "downloaded OCR " + targetFile);
                // A size mismatch is logged above as downloaded but still returns false.
                return totalBytesDownloaded == fileLength;
            } catch (Exception ex) {
                addDebugLog(String.format("doDownloadUrl. Ex:%s path:%s", ex.getMessage(), targetFile), true);
            } finally {
                // Each close has its own try, so a failure closing the input still lets the output
                // be closed.
                if (dis != null)
                    try {
                        dis.close();
                    } catch (Exception ex) {
                        addDebugLog(String.format("doDownloadUrl. dis.close(). Ex:%s", ex.getMessage()), true);
                    }
                if (fos != null)
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        addDebugLog(String.format("doDownloadUrl. fos.close(). Ex:%s", ex.getMessage()), true);
                    }
            }

            return false;
        }
    }

}
