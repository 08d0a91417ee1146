package com.brivetia.skanapp.pdf;

import com.brivetia.skanapp.MainActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class DpiUtils {
    // size of the file tail read to find the trailer, also used as copy chunk size
    private static int bufferSize = 2048;
    public static final int PSM_AUTO_ONLY = 2;
    public static final int PSM_AUTO = 3;
    public static final int PSM_SINGLE_COLUMN = 4;
    public static final int PSM_RAW_LINE = 13;
    public static final int PSM_OSD_ONLY = 0;
    /**
     * Serializes edits, since the temporary file name depends only on the source file name.
     */
    private static final Object fileLock = new Object();

    /**
     * Copies the whole source through channels. Any exception yields false, and both channels are
     * closed either way.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rewrites one page's contents stream and rebuilds the xref and trailer, then replaces
     * pdfFileTo. It returns true only on completion; failures append a message to warningsStack.
     */
    public static boolean writeEditedPdf(String pdfFileTo, int pageNumber, StringBuilder builder, GPDFContents contents,
            boolean useRawContents, StringBuilder warningsStack) {
        synchronized (fileLock) {
            boolean res_final = false;
            RandomAccessFile raFrom = null;
            FileOutputStream fOut = null;
            try {
                // pos.offset tracks the running write offset in the output, and is also handed to
                // writeFont.
                AppSettings pos = new AppSettings(0L);
                File fileFrom = new File(pdfFileTo);
                if (!fileFrom.exists()) {
                    warningsStack.append(MainActivity.getResourceString("error_file_not_found"));
                    return res_final;
                }
                String fromPdfName = fileFrom.getName();
                String toPdfName = String.format("%s%s%s.x", MainActivity.getFolderPath("SkanApp/Temp"), File.separator, fromPdfName);
                File fileTo = new File(toPdfName);
                fOut = new FileOutputStream(fileTo);
                // The tail read seeks to length - bufferSize, so shorter files cannot be searched.
                if (fileFrom.length() < bufferSize) {
                    warningsStack.append(MainActivity.getResourceString("error_file_not_found"));
                    return res_final;
                }
                // For a 10000-byte file this reads bytes 7952 to 9999.
                pos.offset = fileFrom.length() - bufferSize;
                ArrayList<XrefEntry> lst = new ArrayList<XrefEntry>();
                raFrom = new RandomAccessFile(fileFrom, "r");
                raFrom.seek(pos.offset);
                // search for trailer
                byte[] buffer = new byte[bufferSize];
                if (raFrom.read(buffer, 0, bufferSize) >= 0) {
                    String bufferStr = new String(buffer);
                    if (!(bufferStr.contains("startxref") || bufferStr.contains("%%EOF"))) {
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                        return res_final;
                    }
                    // Both keywords are assumed present from here on. The number runs from the
                    // first digit after "startxref" to the last digit before "%%EOF"; i2++ makes
                    // that end exclusive. For "startxref\n12345\n%%EOF" the substring is "12345".
                    int i = bufferStr.indexOf("startxref") + "startxref".length();
                    for (; !isDigit(bufferStr.charAt(i)); i++) {
                    }
                    int i2 = bufferStr.indexOf("%%EOF");
                    for (; !isDigit(bufferStr.charAt(i2)); i2--) {
                    }
                    i2++;
                    pos.offset = Long.parseLong(bufferStr.substring(i, i2));
                    // read the xref table
                    long xref = pos.offset;
                    // Skips the "xref" keyword and any blank lines before the subsection header.
                    raFrom.seek(pos.offset + "xref".length());
                    String line;
                    do {
                        line = raFrom.readLine();
                    }
                    while (line.isEmpty());
                    // The subsection header is "start count". parts[1] serves as the exclusive end
                    // of n, which equals the entry count when the subsection starts at 0.
                    String[] parts = line.split(" ");
                    int start = Integer.parseInt(parts[0]);
                    int end = Integer.parseInt(parts[1]);
                    // Each xref entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit
                    // generation, a space, the type letter and a two-byte line end. Only 'n'
                    // (in-use) entries are kept. With only object 0 free, object number N
                    // therefore sits at list index N - 1, which is why every parsed object number
                    // below is reduced by one.
                    byte[] xrefline = new byte[20];
                    // the entry index is used as the object number
                    for (int n = start; n < end; n++) {
                        raFrom.read(xrefline, 0, xrefline.length);
                        String[] parts2 = new String(xrefline).split(" ");
                        if (parts2.length == 3) {
                            // Offsets above Integer.MAX_VALUE fail to parse and end in the catch
                            // below.
                            long offset = Integer.parseInt(parts2[0]);
                            int generation = Integer.parseInt(parts2[1]);
                            if (parts2[2].charAt(0) == 'n') {
                                lst.add(new XrefEntry(1, n, generation, offset));
                            }
                        }
                    }
                    // read the trailer
                    int rootObj = -1;
                    int fontObj = -1;
                    int infoObj = -1;
                    // The trailer is scanned line by line up to "startxref". A line holding
                    // several keys only yields the first of /Info, /Root or /Font that matches.
                    while ((line = raFrom.readLine()) != null) {
                        if (line.contains("startxref")) {
                            break;
                        }
                        if (line.contains("/Size")) {
                            continue;
                        }
                        if (line.contains("/Info")) {
                            infoObj = parseObjectNumber("/Info", line) - 1;
                            continue;
                        }
                        if (line.contains("/Root")) {
                            rootObj = parseObjectNumber("/Root", line) - 1;
                            continue;
                        }
                        if (line.contains("/Font")) {
                            fontObj = parseObjectNumber("/Font", line) - 1;
                        }
                    }
                    if (rootObj < 0) {
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                        return res_final;
                    }
                    // look for an existing font object, else a new one gets the next object number
                    int fontObjNum = -1;
                    // Without a /Font in the trailer, the first 50 bytes of each object from index
                    // 1 on are searched. If none mentions /Font, the new font gets the object
                    // number after the last in-use entry; 12 entries give 13.
                    if (fontObj == -1) {
                        byte[] tmpbuf = new byte[50];
                        for (int ii = 1; ii < lst.size(); ii++) {
                            XrefEntry e = lst.get(ii);
                            raFrom.seek(e.getOffset());
                            raFrom.read(tmpbuf, 0, tmpbuf.length);
                            if (new String(tmpbuf).contains("/Font")) {
                                fontObjNum = e.getObjectNumber();
                                fontObj = ii;
                                break;
                            }
                        }
                        if (fontObj == -1) {
                            fontObjNum = lst.size() + 1;
                        }
                    }
                    // read the "root" object
                    XrefEntry e1 = lst.get(rootObj);
                    XrefEntry e2 = lst.get(rootObj + 1);
                    byte[] rootBytes = readRange(raFrom, e1.getOffset(), e2.getOffset());
                    int pagesObj = parseObjectNumber("/Pages", new String(rootBytes)) - 1;
                    // read the "Pages" object
                    XrefEntry ePages1 = lst.get(pagesObj);
                    XrefEntry ePages2 = lst.get(pagesObj + 1);
                    // The text is "\n/Font << /F0 N 0 R\n>>". With fontObjNum 13 it references "13
                    // 0 R".
                    String fntReferenceForCurrentPage = String.format("%s%s %s /F0 %d 0 R%s%s", '\n', "/Font", "<<", fontObjNum, '\n', ">>");
                    byte[] pagesBytes = readRange(raFrom, ePages1.getOffset(), ePages2.getOffset());
                    new PdfObjectRef(0, ePages1.getObjectNumber(), ePages1.getGeneration(), ePages1.getOffset());
                    // read all pages objects links
                    String tmp = new String(pagesBytes);
                    // The Kids array is the text between the first "[" and "]". Splitting on "R"
                    // leaves one "number generation" piece per page.
                    String allPagesStr = tmp.subSequence(tmp.indexOf("[") + "[".length(), tmp.indexOf("]")).toString();
                    String[] allPages = allPagesStr.split("R");
                    if (allPages.length < 1) {
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                        return res_final;
                    }
                    int pageCtr = 0;
                    boolean noFontOnPage = false;
                    int pageObjIdx = -1;
                    String editedPageObject = "";
                    for (int i3 = 0; i3 < allPages.length; i3++) {
                        String[] objectRef = allPages[i3].split(" ");
                        if (objectRef.length >= 2) {
                            String objRef = objectRef[0];
                            int objStartIdx = 0;
                            // Leading non-digits are skipped, and the digits that follow are read
                            // as the object number.
                            for (; objStartIdx < objRef.length() && !isDigit(objRef.charAt(objStartIdx)); objStartIdx++) ;
                            int objEndIdx = objStartIdx + 1;
                            for (; objEndIdx < objRef.length() && isDigit(objRef.charAt(objEndIdx)); objEndIdx++) ;
                            int objIdx = Integer.parseInt(objRef.substring(objStartIdx, objEndIdx));
                            XrefEntry ePage1 = lst.get(objIdx - 1);
                            XrefEntry ePage2 = lst.get(objIdx);
                            // pageNumber counts Kids from 1. If it is never matched, pageObjIdx
                            // stays -1 and no object gets replaced below.
                            if (++pageCtr == pageNumber) {
                                pageObjIdx = objIdx - 1;
                                String pageStr = new String(readRange(raFrom, ePage1.getOffset(), ePage2.getOffset()));
                                noFontOnPage = !pageStr.contains("/Font");
                                // page object with the font resource added
                                editedPageObject = PdfObject.insertFontResource(pageStr, fntReferenceForCurrentPage);
                                if (editedPageObject.isEmpty()) {
                                    warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                                    return res_final;
                                }
                                break;
                            }
                        }
                    }
                    int objectNum = contents.getObjectNumber();
                    // The old start of the contents object, which is also the number of bytes
                    // before it.
                    long len = contents.getOffset();
                    boolean contentsReached = false;
                    // When a font object exists and the page already names a font, the page needs
                    // no edit. Everything before the contents object is copied byte for byte, so
                    // the earlier offsets stay valid and the contents object keeps its old offset.
                    // Otherwise objects are rewritten one by one with fresh offsets, and the
                    // edited page is substituted.
                    if (fontObj != -1 && !noFontOnPage) {
                        // copy everything before the contents object unchanged
                        pos.offset = 0;
                        raFrom.seek(0);
                        while (len > 0) {
                            long chunk = Math.min(bufferSize, len);
                            int chunkSize = (int) chunk;
                            int bytesread = chunkSize;
                            int sz = 0;
                            // Short reads are retried. Reaching end of file before the chunk is
                            // full is reported as an error.
                            while (bytesread > 0) {
                                int read = raFrom.read(buffer, sz, bytesread);
                                if (read < 0) {
                                    break;
                                }
                                sz += read;
                                bytesread -= read;
                            }
                            if (bytesread > 0) {
                                warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                                return res_final;
                            }
                            fOut.write(buffer, 0, chunkSize);
                            len -= chunk;
                            pos.offset += chunk;
                        }
                    } else {
                        // copy objects up to the contents object, replacing the edited page
                        pos.offset = 0;
                        raFrom.seek(0);
                        // Copying stops at the contents object, which is written freshly below.
                        // contentsReached tells the later step to give it the new offset.
                        for (int ii = 0; ii < lst.size(); ii++) {
                            e1 = lst.get(ii);
                            if (e1.getObjectNumber() == objectNum) {
                                contentsReached = true;
                                break;
                            }
                            long t = e1.getOffset();//current object start offset
                            long objStart = t;
                            // The header bytes before the first object are copied first. This
                            // assumes lst is in file order.
                            if (ii == 0) {
                                // header before the first object
                                while (t > 0) {
                                    long chunk = Math.min(bufferSize, t);
                                    int chunkSize = (int) chunk;
                                    int bytesread = chunkSize;
                                    int sz = 0;
                                    while (bytesread > 0) {
                                        int read = raFrom.read(buffer, sz, bytesread);
                                        if (read < 0) {
                                            break;
                                        }
                                        sz += read;
                                        bytesread -= read;
                                    }
                                    if (bytesread > 0) {
                                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                                        return res_final;
                                    }
                                    fOut.write(buffer, 0, chunkSize);
                                    t -= chunk;
                                    pos.offset += chunk;
                                }
                            }
                            // The new offset is recorded before the object is written, since it
                            // marks where the object starts.
                            e1.setOffset(pos.offset);
                            long objEnd = ii < lst.size() - 1 ? lst.get(ii + 1).getOffset() : xref;
                            if (ii == pageObjIdx) {
                                buffer = editedPageObject.getBytes(StandardCharsets.US_ASCII);
                            } else {
                                buffer = readRange(raFrom, objStart, objEnd);
                            }
                            fOut.write(buffer, 0, buffer.length);
                            pos.offset += buffer.length;
                        }
                    }
                    // read the contents object
                    int idxToEdit = objectNum - 1;
                    e1 = lst.get(idxToEdit);
                    e2 = lst.get(objectNum);
                    byte[] contentsBytes = readRange(raFrom, e1.getOffset(), e2.getOffset());
                    if (contentsReached) {
                        // In the fast path the offset is left as is, because the bytes before it
                        // were copied unchanged.
                        e1.setOffset(pos.offset);
                    }
                    String str = new String(contentsBytes);
                    long streamLength = parseLongValue("/Length", str);
                    String filter = parseNameValue("/Filter", str);
                    String decoded = decodeStream(contentsBytes, findKeyword("stream", str), streamLength, filter);
                    StringBuilder newContents = new StringBuilder();
                    // Each replacement copies the decoded text from idx up to and including
                    // getStart(), then its text, and resumes at getEnd(). For "abcdef" with start
                    // 1, end 4 and text "X", the result is "ab" + "X" + "ef" = "abXef".
                    // Replacements must come in ascending, non-overlapping order.
                    if (!useRawContents) {
                        // apply the replacements to the decoded stream
                        int idx;
                        if (contents.findReplacements(decoded)) {
                            Iterator<TextReplacement> iterator = contents.getReplacements().iterator();
                            idx = 0;
                            while (iterator.hasNext()) {
                                TextReplacement replacement = iterator.next();
                                newContents.append(decoded.substring(idx, replacement.getStart() + 1));
                                newContents.append(replacement.getText());
                                idx = replacement.getEnd();
                            }
                        } else {
                            idx = 0;
                        }
                        if (idx < decoded.length()) {
                            newContents.append(decoded.substring(idx));
                        }
                    }
                    // The stream is always recompressed and declared as /FlateDecode, whatever
                    // filter it had, with /Length set to the compressed size.
                    byte[] compressed = compress(useRawContents ? contents.getContentBytes()
                            : newContents.toString().getBytes(StandardCharsets.US_ASCII));
                    // print prepared object
                    byte[] header = (String.format("%s%s", contents.getObjectHeader(), '\n')
                            + "<<" + String.format("%s %d%s", "/Length", compressed.length, '\n')
                            + String.format("%s %s%s", "/Filter", "/FlateDecode", '\n')
                            + String.format("%s%s", ">>", '\n')
                            + String.format(" %s%s", "stream", "\r\n")).getBytes(StandardCharsets.US_ASCII);
                    try {
                        fOut.write(header, 0, header.length);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                        return res_final;
                    }
                    pos.offset += header.length;
                    try {
                        fOut.write(compressed, 0, compressed.length);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                        return res_final;
                    }
                    pos.offset += compressed.length;
                    byte[] footer = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', XrefEntry.getEndObj(), '\n')
                            .getBytes(StandardCharsets.US_ASCII);
                    try {
                        fOut.write(footer, 0, footer.length);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                        return res_final;
                    }
                    pos.offset += footer.length;
                    // copy the objects after the contents object in file order
                    if (idxToEdit < lst.size()) {
                        ArrayList<XrefEntry> lst2 = new ArrayList<>();
                        for (int k = objectNum; k < lst.size(); k++) {
                            lst2.add(lst.get(k));
                        }
                        // The remaining objects are copied in original file order, so each range
                        // ends at the next object's start.
                        Collections.sort(lst2, new Comparator<XrefEntry>() {
                            @Override
                            public int compare(XrefEntry o1, XrefEntry o2) {
                                return compareOffsets(o1, o2);
                            }

                            public int compareOffsets(XrefEntry o1, XrefEntry o2) {
                                if (o1.getOffset() < o2.getOffset()) {
                                    return -1;
                                }
                                if (o1.getOffset() > o2.getOffset()) {
                                    return 1;
                                }
                                return 0;
                            }
                        });
                        for (int ii = 0; ii < lst2.size(); ii++) {
                            e1 = lst2.get(ii);
                            long t = e1.getOffset();
                            e1.setOffset(pos.offset);
                            // The next entry in lst2 still holds its original offset, because it
                            // is only overwritten in the next iteration. That keeps the range end
                            // correct. The last object runs up to the old xref position.
                            buffer = readRange(raFrom, t, ii < lst2.size() - 1 ? lst2.get(ii + 1).getOffset() : xref);
                            fOut.write(buffer, 0, buffer.length);
                            pos.offset += buffer.length;
                        }
                    }
                    // xrefNum is read after this call, so any entry writeFont adds to lst is
                    // counted.
                    if (fontObj == -1) {
                        writeFont(fOut, pos, new PdfFont(lst.size()), lst,
                                MainActivity.getFolderPath("SkanApp/Config") + File.separator);
                    }
                    // write xref table
                    int xrefNum = lst.size() + 1;
                    xref = pos.offset;
                    byte[] xrefBytes = String.format("%s%s%d %d%s", "xref", '\n', 0, xrefNum, "\r\n")
                            .getBytes(StandardCharsets.US_ASCII);
                    fOut.write(xrefBytes, 0, xrefBytes.length);
                    pos.offset += xrefBytes.length;
                    // The free head entry for object 0 is also 20 bytes, like every in-use line
                    // below.
                    xrefBytes = String.format("%010d %05d f%s", 0, 65535, "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fOut.write(xrefBytes, 0, xrefBytes.length);
                    pos.offset += xrefBytes.length;
                    // The xref lists entries consecutively by number, so the list is re-sorted.
                    // Object numbers are assumed to run without gaps from 1.
                    Collections.sort(lst, new Comparator<XrefEntry>() {
                        @Override
                        public int compare(XrefEntry o1, XrefEntry o2) {
                            return compareObjectNumbers(o1, o2);
                        }

                        public int compareObjectNumbers(XrefEntry o1, XrefEntry o2) {
                            if (o1.getObjectNumber() < o2.getObjectNumber()) {
                                return -1;
                            }
                            if (o1.getObjectNumber() > o2.getObjectNumber()) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                    for (int ii = 0; ii < lst.size(); ii++) {
                        e1 = lst.get(ii);
                        xrefBytes = String.format("%010d %05d n%s", e1.getOffset(), e1.getGeneration(), "\r\n")
                                .getBytes(StandardCharsets.US_ASCII);
                        fOut.write(xrefBytes, 0, xrefBytes.length);
                        pos.offset += xrefBytes.length;
                    }
                    // infoObj must have been found. Otherwise lst.get(-1) throws and the catch
                    // below reports it.
                    byte[] trailer = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size",
                            xrefNum, '\n', "/Info", lst.get(infoObj).getReference(), '\n', "/Root",
                            lst.get(rootObj).getReference(), '\n', ">>", '\n').getBytes(StandardCharsets.US_ASCII);
                    fOut.write(trailer, 0, trailer.length);
                    pos.offset += trailer.length;
                    // startxref points at the start of the new xref table, recorded in xref above.
                    trailer = String.format("%s%s%d%s%s", "startxref", '\n', xref, '\n', "%%EOF")
                            .getBytes(StandardCharsets.US_ASCII);
                    fOut.write(trailer, 0, trailer.length);
                    pos.offset += trailer.length;
                    fOut.flush();
                    try {
                        raFrom.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Nulling the handles keeps the finally block from closing them a second time.
                    raFrom = null;
                    try {
                        fOut.flush();
                        fOut.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    fOut = null;
                    // replace the original file with the written one
                    File fileFrom2 = new File(String.format("%s%s", pdfFileTo, ".temp"));
                    if (copyFile(fileTo, fileFrom2)) {
                        fileFrom2.renameTo(fileFrom);
                        fileTo.delete();
                    }
                    res_final = true;
                } else {
                    warningsStack.append(String.format("%s %s%s %d", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), MainActivity.getResourceString("error_number"), 10));
                }
            } catch (Exception e) {
                // Any parse, index or I/O exception lands here and is reported with its message
                // rather than an error number.
                warningsStack.append(String.format("%s %s%s", MainActivity.getResourceString("error_file_save"), System.getProperty("line.separator"), e.getMessage()));
            } finally {
                if (raFrom != null) {
                    try {
                        raFrom.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (fOut != null) {
                    try {
                        fOut.flush();
                        fOut.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return res_final;
        }
    }
}
