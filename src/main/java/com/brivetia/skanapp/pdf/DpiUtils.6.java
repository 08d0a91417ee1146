package com.brivetia.skanapp.pdf;

import com.brivetia.skanapp.AppUtils;
import com.brivetia.skanapp.ColorModeType;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DpiUtils {
    public static final int SYMBOL_LEVEL = 2;
    public static final int WORD_LEVEL = 3;
    public static final int LINE_LEVEL = 4;
    public static final int PARAGRAPH_LEVEL = 5;

    private static final Object FILE_LOCK = new Object();

    // PDF metadata
    private int pageWidth = 612;
    private int pageHeight = 791;
    private int pageCount = 0;
    private static final Object cacheLock = new Object();
    private String ocrLanguages;
    private String filePath;
    private String creator;
    private String tempFilePath;
    private String displayName;
    private String pageBaseName;

    public static final int FLAG_PAGE = 2;

    public static long findOffsetAfter(String s_find, String pdfString) {
        if (!pdfString.contains(s_find)) return 0;

        int i_offset = pdfString.indexOf(s_find) + s_find.length();
        // Returns the offset of the first character after the key that is not a line break, and 0
        // when the key is absent. The string must continue past those line breaks.
        while (pdfString.charAt(i_offset) == '\r' || pdfString.charAt(i_offset) == '\n') {
            i_offset++;
        }
        return i_offset;
    }

    // Extract value of keys, for example /Type /Page
    public static String extractValue(String s_find, String pdfString) {
        if (!pdfString.contains(s_find)) return "";
        int i_end = pdfString.length();
        int i_offset = pdfString.indexOf(s_find) + s_find.length();

        while(++i_offset < i_end && isPdfWhitespace(pdfString.charAt(i_offset)));
        // includes the char before the value; trim() removes it when it is whitespace
        int i_start = i_offset - 1;

        while (i_offset < i_end
                && !isPdfWhitespace(pdfString.charAt(i_offset))
                && pdfString.charAt(i_offset) != '\r'
                && pdfString.charAt(i_offset) != '\n'
        )
            i_offset++;

        // For "/Type /Page" this returns "/Page". It returns "" when the key is absent.
        return new String(pdfString.substring(i_start, i_offset).trim());
    }

    // Extract bytes between two chars
    // for example /XMP (xxxxxxxxx) -> xxxxxxxxx will be extracted
    public static byte[] extractBytes(byte[] pdfBytes, String s_find, String pdfString, char startByte, char endByte) {

        if (!pdfString.contains(s_find)) return null;
        if (pdfBytes == null) return null;

        int i_end = pdfString.length();
        int i_offset = pdfString.indexOf(s_find) + s_find.length();

        while(i_offset < i_end && pdfString.charAt(i_offset) != startByte) {i_offset++;}
        // i_start is the first byte after startByte. For "/XMP (abc)" the count is 3.
        int i_start = ++i_offset;
        while (i_offset < i_end && pdfString.charAt(i_offset) != endByte) i_offset++;
        int i_count = i_offset - i_start;
        // Offsets found in pdfString are used directly in pdfBytes, so both must have the same
        // byte offsets.
        if (i_offset >= pdfBytes.length) return null;
        byte [] bytesFound = new byte[i_count];
        System.arraycopy(pdfBytes, i_start, bytesFound, 0, i_count);
        return bytesFound;
    }

    // Extract number value of keys, for example /DPI 600 -> 600
    public static long parseLongAfter(String s_find, String pdfString) {
        if (!pdfString.contains(s_find)) return 0;
        int i_offset = pdfString.indexOf(s_find) + s_find.length();
        int i_start = i_offset;

        while (isDigit(pdfString.charAt(++i_offset)));

        String s_numberStr = pdfString.substring(i_start, i_offset);

        return Long.parseLong(s_numberStr.trim());
    }

    public static int parseObjectNumber(String key, String pdfString) {
        int i_offset = pdfString.indexOf(key) + key.length();

        int i_start;
        int i_objectNumber;
        // /ExtGState and /XObject fall through to the default case after skipping the resource
        // name, e.g. "/GS1 " in "/GS1 5 0 R".
        switch(key) {
            case "/ExtGState":
            case "/XObject":
                while(pdfString.charAt(i_offset) != '/') i_offset++;
                while(pdfString.charAt(++i_offset) != " ".charAt(0));
            case "/Parent":
            default:
                while(isDigit(pdfString.charAt(i_offset)) == false) i_offset++;
                // Parses an "N G R" reference. For "/Parent 3 0 R" the result is 3. The key must
                // be present, since there is no guard when indexOf returns -1.
                i_start = i_offset;

                while(pdfString.charAt(++i_offset) != " ".charAt(0));
                String objNumber = pdfString.substring(i_start, i_offset +1).trim();
                i_objectNumber = Integer.parseInt(objNumber);

                while(isDigit(pdfString.charAt(i_offset)) == false) i_offset++;
                i_start = i_offset;
                while(isDigit(pdfString.charAt(++i_offset)));
                String genNumber = pdfString.substring(i_start, i_offset +1).trim();
                // the generation number is only validated
                Integer.parseInt(genNumber);
                break;
        }
        return i_objectNumber;
    }

    public static int processPages(String inputPdf, String tempFilePath, String displayName, long firstPageOffset, ArrayList<PdfChunk> arrPages) {
        // FILE_LOCK is static, so page splitting and temp-file writes are serialised across all
        // instances.
        synchronized (FILE_LOCK) {
            // Returns 8 when the input file is missing, and passes any other non-zero splitPdf
            // result through.
            if (!new File(inputPdf).exists()) return 8;

            DpiUtils pdfLib = new DpiUtils(inputPdf,tempFilePath, displayName);
            int res = pdfLib.splitPdf(inputPdf,tempFilePath, firstPageOffset, arrPages);
            if (res != 0) return res;
        }
        return 0;
    }

    public String buildImageName(int pageNumber, ColorModeType colorMode) {
        // BW pages are stored as png and every other mode as jpg, e.g. "base.3.png".
        String type = colorMode == ColorModeType.BW? "png" : "jpg";
        return String.format("%s.%d.%s", pageBaseName,pageNumber,type);
    }

    public String readFileText(File file) {
        // cacheLock is static, so text reads and writes are serialised across all instances.
        synchronized (cacheLock) {
            if (!file.exists()) return "";
            FileInputStream fis = null;
            byte[] bytes = new byte[(int)file.length()];

            try {
                fis = new FileInputStream(file);

                long total = bytes.length;
                int offset = 0;
                int r;
                // read may return fewer bytes than requested, so the loop runs until the buffer is
                // full or end of stream (-1) is reached.
                while (total > 0 && (r = fis.read(bytes, offset, (int) total)) >= 0) {
                    offset += r;
                    total -= r;
                }
                // A file that shrank while being read gives "" instead of partial text.
                if (total > 0) {
                    AppUtils.addDebugLog(String.format("readOCR failed to read all data Read:%d Expected:%d path: %s", total, bytes.length, file.getAbsolutePath()),true);
                    return "";
                }
                // Decoded as US-ASCII, so any byte above 127 becomes a replacement character.
                return new String(bytes, StandardCharsets.US_ASCII);

            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.addDebugLog(String.format("readOCR. Ex:%s path:%s", e.getMessage(), file.getAbsolutePath()),true);
            }
            finally {
                if (fis != null) {
                    try { fis.close(); } catch (IOException ex) {
                        AppUtils.addDebugLog(String.format("readOCR. Ex:%s path:%s", ex.getMessage(), file.getAbsolutePath()),true);

                    }
                }
            }
        }
        return "";
    }

    public boolean writeTextFile(String text, File fileOut) {
        boolean bRes = false;
        synchronized (cacheLock) {
            BufferedOutputStream out = null;
            FileOutputStream fos = null;
            try {
                // createNewFile leaves an existing file untouched, so earlier content survives an
                // empty write. The method still returns true.
                if (text == null || text.isEmpty()) {
                    fileOut.createNewFile();
                    return true;
                }

                fos = new FileOutputStream(fileOut);

                // Characters outside ASCII are written as '?'.
                byte[] textBytes = text.getBytes(StandardCharsets.US_ASCII);
                out = new BufferedOutputStream(fos);
                out.write(textBytes);
                out.flush();
                fos.flush();
                bRes = true;
            } catch (Exception e) {
                AppUtils.addDebugLog(String.format("writeOCR. Ex:%s path:%s", e.getMessage(), fileOut.getAbsolutePath()),true);
            }
            finally {
                if (out != null) {
                    // Closing the buffered stream also closes fos, and the second close is
                    // harmless.
                    try { out.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                if (fos != null) {
                    try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }
        }
        return bRes;
    }

    // Save image and page information to temp file
    public boolean addTempPage(int pageNo, ColorModeType colorMode, int quality, int pageWidth, int pageHeight, int pageXOffset, int pageYOffset, float pageScale, int bitWidth, int bitHeight, String imgBytes, String fileName) {
        synchronized (FILE_LOCK) {

            String tempImageName = "";
            FileWriter writer;

            try {
                // Page 1 truncates the temp file and writes the header, and later pages append, so
                // page 1 must be added before any other page.
                writer = new FileWriter(tempFilePath, pageNo == 1 ? false : true);
                if (pageNo == 1) {
                    if (writeHeader(writer) == false) return false;
                }

                // The page number is read back from the third dot-separated part, so it lines up
                // only when displayName holds exactly one dot.
                tempImageName = String.format("%s%s%d%s%s", displayName, ".", pageNo, ".", fileName);
            } catch (Exception e) {
                AppUtils.addDebugLog(String.format("addTempPage. Ex:%s tempFileName:%s", e.getMessage(), tempImageName), true);
                return false;
            }
            try {
                // Every value must be free of ':' and ';', because the line is read back by
                // splitting on them.
                String s = String.format("%s%s%s%s%s%s%s%s%s%s%s",
                        formatIntEntry("m", colorMode.getValue()),
                        formatIntEntry("pq", quality),
                        formatIntEntry("pw", pageWidth),
                        formatIntEntry("ph", pageHeight),
                        formatIntEntry("pl", pageXOffset),
                        formatIntEntry("pt", pageYOffset),
                        formatFloatEntry("ps", pageScale),
                        formatIntEntry("bw", bitWidth),
                        formatIntEntry("bh", bitHeight),

                        formatEntry("prms", imgBytes),
                        formatEntry("f", tempImageName));

                // write page to file
                writer.append(s);
                writer.append(System.lineSeparator());
                writer.flush();

                writer.close();
                return true;
            } catch (Exception e2) {
                AppUtils.addDebugLog(String.format("addTempPage. Ex:%s tempFileName:%s", e2.getMessage(), tempImageName), true);
            }
            return false;
        }
    }

    private String  formatEntry(String key, String val) {
        return String.format("%s%s%s%s", key, ":", val, ";");
    }
    private String  formatIntEntry(String key, int val) {
        return String.format("%s%s%d%s", key, ":", val, ";");
    }
    private String  formatFloatEntry(String key, float val) {
        // Stored as truncated thousandths: 1.5 becomes 1500 and 0.3333 becomes 333.
        return String.format("%s%s%d%s", key, ":", (int)(val * 1000), ";");
    }

    private boolean writeHeader(FileWriter writer) {
        // These six fields are exactly the ones parseMetadata requires. A null creator or path is
        // written as "null".
        String s = String.format("%s%s%s%s%s%s",
                formatIntEntry("pw", pageWidth),
                formatIntEntry("ph", pageHeight),
                formatIntEntry("pages", pageCount),
                formatEntry("kwd", creator),
                formatEntry("p", filePath),
                formatEntry("ocr", ocrLanguages));
        try {
            writer.append(s);
            writer.append(System.lineSeparator());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setPageSize(int pw, int ph) {
        pageWidth = pw;
        pageHeight = ph;
    }

    private String findValue(String line, String key) {
        synchronized (FILE_LOCK) {
            String[] arr = line.split(";");

            for (String a : arr) {
                String[] lineParts = a.split(":"); // pq: 600;

                String vName = "";
                String vValue = "";
                if (lineParts.length > 1) {
                    vName = lineParts[0];
                    vValue = lineParts[1];
                } else if (lineParts.length == 1) {
                    vName = lineParts[0];
                } else {
                    continue;
                }

                // Names are compared ignoring case, and the first match wins. A name with no value
                // gives "".
                if (vName.equalsIgnoreCase(key)) return vValue;
            }
            return "";
        }
    }

    private synchronized boolean parseMetadata(String line) {
        // 63 holds six bits, one for each field that writeHeader emits. The result is true only
        // when all six were seen.
        int i_validFileds = 63;
        String [] arr = line.split(";");
        // Fewer than four entries cannot hold all six fields, so the line is rejected early.
        if (arr.length < 4)
            return false;

        for (String a: arr) {
            String []lineParts = a.split(":"); // pq:500

            String vName = "";
            String vValue = "";
            if (lineParts.length > 1) {
                vName = lineParts[0];
                vValue = lineParts[1];
            }
            else if (lineParts.length == 1){
                vName = lineParts[0];
            }else
                continue;

            switch (vName) {
                case "pw": {
                    // A missing or non-numeric value throws NumberFormatException, which is not
                    // caught here.
                    pageWidth = Integer.parseInt(vValue);
                    i_validFileds &= ~0x01;
                    break;
                }
                case "ph": {
                    pageHeight = Integer.parseInt(vValue);
                    i_validFileds &= ~0x02;
                    break;
                }

                case "p": {
                    filePath = vValue;
                    i_validFileds &= ~0x04;
                    break;
                }
                case "pages": {
                    pageCount = Integer.parseInt(vValue);
                    i_validFileds &= ~0x08;
                    break;
                }
                case "kwd": {
                    creator = vValue;
                    i_validFileds &= ~0x10;
                    break;
                }

                case "ocr": {
                    ocrLanguages = vValue;
                    i_validFileds &= ~0x20;
                    break;
                }
            }
        }
        return i_validFileds == 0 ? true : false;
    }

    private synchronized int getValidPageNumber(String line) {
        String [] arr = line.split(";");

        // 1023 holds ten bits, one for each required entry from m to bh. prms is not checked.
        int validFields = 1023;
        int pageNumber = 0;

        for (String a: arr) {
            try {
                String []lineParts = a.split(":"); // pq:500
                // Each entry is parsed separately, so one bad entry is logged and skipped without
                // aborting the line.
                if (lineParts.length >= 2) {
                    String vName = lineParts[0];
                    String vValue = lineParts[1];
                    switch (vName) {
                        case "m":{ // 1
                            validFields &= ~0x01;
                            break;
                        }
                        case "pq":{ // 2
                            validFields &= ~0x02;
                            break;
                        }
                        case "f":{ // 4
                            // For "scan.pdf.3.img.jpg" this yields 3. A name with too few parts,
                            // or a part that is not a number, leaves bit 4 set, and the method
                            // returns 0.
                            String[] images = vValue.split("\\.");
                            if (images != null && images.length > 3) {
                                pageNumber = Integer.parseInt(images[2]);
                                validFields &= ~0x04;
                            }
                            break;
                        }
                        case "pt":{ // 64
                            validFields &= ~0x40;
                            break;
                        }
                        case "pw":{ // 8
                            validFields &= ~0x08;
                            break;
                        }
                        case "ph":{ // 16
                            validFields &= ~0x10;
                            break;
                        }
                        case "pl":{ // 32
                            validFields &= ~0x20;
                            break;
                        }

                        case "ps":{ // 128
                            validFields &= ~0x80;
                            break;
                        }
                        case "bw":{ // 256
                            validFields &= ~0x100;
                            break;
                        }
                        case "bh":{ // 512
                            validFields &= ~0x200;
                            break;
                        }
                    }
                }
            } catch (Exception exception) {
                AppUtils.addDebugLog(String.format("getValidPageNumber. Ex:%s line:%s", exception.getMessage(), line), true);
            }
        }
        // validFields is never negative, so this returns the page number only when every bit has
        // been cleared.
        return validFields <= 0 ? pageNumber : 0; // page number only when all required fields were found
    }
}
