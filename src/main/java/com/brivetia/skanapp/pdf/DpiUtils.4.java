package com.brivetia.skanapp.pdf;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * This is a minimal PDF reader that walks xref, trailer, catalog and page tree to pull one page
 * image.
 */
public class DpiUtils {

    public static final int NONE = 0;
    public static final int CODE_2 = 2;
    public static final int WORD_LEVEL = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;

    private static int bufferSize = 2048;
    private static final Object pageLock = new Object();

    /**
     * Returns the bitmap of the image on the pageNumberToFetch-th page, counting from 1. The file
     * must use a classic xref table at the startxref offset. /Keywords from the Info dictionary
     * are appended to sb, and pdfContent, if non-null, gets the page contents. Returns null on any
     * failure.
     */
    public static Bitmap extractImage(
            String filePath,
            int pageNumberToFetch,
            StringBuilder sb, GPDFContents pdfContent) {
        Bitmap bitmap = null;
        // Only one extraction runs at a time in the whole process.
        synchronized (pageLock) {
            PdfRequestOptions options = new PdfRequestOptions(0L);

            File pdfDoc = new File(filePath);
            long pdfDocSize = pdfDoc.length();
            String filename = pdfDoc.getName();
            int fi = filePath.lastIndexOf(filename);
            int p = filename.lastIndexOf(".");
            // Only file names that contain a '.' are read. Any other name returns null.
            if (p >= 0) {
                // Only the last bufferSize bytes are searched for startxref, so files shorter than
                // that are never parsed.
                if(pdfDocSize < bufferSize) return null;

                options.startXrefOffset = pdfDocSize - bufferSize;

                int nImgCount = 0;
                ArrayList<XrefEntry> xrefList = new ArrayList<>();
                RandomAccessFile raFile = null;
                try {
                    raFile = new RandomAccessFile(pdfDoc, "r");
                    final String startXref = "startxref";
                    final String eof = "%%EOF";

                    raFile.seek(options.startXrefOffset);
                    byte[] xrefTableEntry = new byte[bufferSize];
                    int n = raFile.read(xrefTableEntry,0, bufferSize);
                    if(n < 0) return null;
                    String s = new String(xrefTableEntry);
                    if(s.contains(startXref) || s.contains(eof)) {
                        // The offset is the digit run between "startxref" and "%%EOF". For
                        // example, "startxref\n1234\n%%EOF" yields "1234". If no digit is found,
                        // charAt throws and the catch returns null.
                        int m = s.indexOf(startXref) + startXref.length();
                        while(true) {
                            if(isDigit(s.charAt(m))) break;
                            m++;
                        }
                        int n0 = s.indexOf(eof);
                        while(true) {
                            if(isDigit(s.charAt(n0))) break;
                            n0--;
                        }

                        String actualStartXrefValue = s.substring(m, n0+1);
                        options.startXrefOffset = Long.parseLong(actualStartXrefValue);

                        // Fetch xref Table entries
                        // Skip the 'xref' keyword and advance to read actual table entries.
                        raFile.seek(options.startXrefOffset + "xref".length());
                        // readLine returns null at end of file, so a missing header line throws
                        // here and the catch returns null.
                        String entries = "";
                        while(true) {
                            entries = raFile.readLine();
                            if(!entries.isEmpty()) {
                                break;
                            }
                        }
                        String[] entry = entries.split(" ");
                        // The subsection header line holds "firstObject count".
                        int startObjectId = Integer.parseInt(entry[0]);
                        int totalObjects = Integer.parseInt(entry[1]);
                        // A classic xref record is exactly 20 bytes: a 10-digit offset, a 5-digit
                        // generation, a type letter and a two-byte line end. Splitting on spaces
                        // gives three parts, and the type is the first character of the third
                        // part.
                        final int recordSize = 20;
                        xrefTableEntry = new byte[recordSize];
                        // Read xref entries
                        for (int k = startObjectId; k < totalObjects; k++) {
                            raFile.read(xrefTableEntry, 0, xrefTableEntry.length);
                            String[] data = new String(xrefTableEntry).split(" ");
                            if (data.length == 3) {
                                long offset = Integer.parseInt(data[0]);
                                int generation = Integer.parseInt(data[1]);
                                char type = data[2].charAt(0);
                                if (type == 'n') {
                                    // Add it to the xref list
                                    xrefList.add(
                                            new XrefEntry(1, k, generation, offset)
                                    );
                                }
                            }
                        }

                        // May have a trailer next. read next line after the xrefTable entries
                        // Look out for trailer values.
                        int rootIndex = -1;
                        int infoIndex = -1;
                        String trailerSection;
                        while(true){
                            trailerSection = raFile.readLine();
                            // The trailer is scanned line by line until the startxref line or end
                            // of file.
                            if(trailerSection == null || trailerSection.contains(startXref)) {
                                break;
                            }
                            // /Size  /Info  /Root  /ID values
                            if(trailerSection.contains("/Size")) {
                                // Do nothing
                            }
                            else if (trailerSection.contains("/Info")) {
                                // Object N is looked up at list index N-1, which holds only when
                                // the xref section starts at object 0, object 0 is the one free
                                // entry, and every later entry is in use, because only 'n' records
                                // are added to xrefList.
                                infoIndex = parseObjectNumber("/Info", trailerSection)-1;
                            }
                            else if(trailerSection.contains("/Root")) {
                                rootIndex = parseObjectNumber("/Root", trailerSection)-1;
                            }
                        }
                        // Without /Root, no catalog is available and so no pages can be found.
                        if(rootIndex < 0) return null;

                        // End offsets must be assigned before any readRange call below, since each
                        // read spans from an entry's start offset to its end offset.
                        assignEndOffsets(xrefList, options.startXrefOffset);
                        long startPos;

                        if(infoIndex >= 0) {
                            byte[] bufferBytes;
                            XrefEntry infoRef = xrefList.get(infoIndex);

                            // Info
                            bufferBytes = readRange(raFile, infoRef.getStartOffset(), infoRef.getEndOffset());
                            String infoValue = new String (bufferBytes);
                            // The /Keywords string bytes between the parentheses are decoded as
                            // UTF-16BE and appended to the caller's sb.
                            bufferBytes = extractBytes(bufferBytes, "/Keywords",infoValue, '(', ')');
                            if(bufferBytes != null) {
                                infoValue = new String(bufferBytes, StandardCharsets.UTF_16BE);
                                sb.append(infoValue);
                            }
                        }
                        byte[] bufferBytes;
                        // Root
                        XrefEntry rootRef = xrefList.get(rootIndex);
                        bufferBytes = readRange(raFile, rootRef.getStartOffset(), rootRef.getEndOffset());
                        String rootDictionaryObject = new String (bufferBytes);
                        int objectNumber = parseObjectNumber("/Pages", rootDictionaryObject);

                        // /Pages
                        startPos = xrefList.get(objectNumber-1).getStartOffset();
                        bufferBytes = readRange(raFile, startPos, xrefList.get(objectNumber-1).getEndOffset());
                        new PdfObjectRef(
                                0,
                                xrefList.get(objectNumber-1).getObjectNumber(),
                                xrefList.get(objectNumber-1).getGeneration(),
                                startPos);
                        // Fetch the /Kids array that will have the list of all pages within the /Pages parent object.
                        String pageObj = new String(bufferBytes);
                        // The Kids array is taken as the first bracketed list in the /Pages
                        // object. For example, "[3 0 R 5 0 R]" splits on "R" into "3 0 " and " 5 0
                        // ", and the trailing empty part is dropped by split.
                        int kidsStart = pageObj.indexOf("[");
                        int kidsEnd = pageObj.indexOf("]");
                        pageObj = pageObj.subSequence(kidsStart+1, kidsEnd).toString();
                        String[] pageNumbers = pageObj.split("R");
                        if (pageNumbers.length < 1) return null;
                        for(String pgNo: pageNumbers) {
                            pgNo = pgNo.trim();
                            String[] data = pgNo.split(" ");
                            if(data.length < 2) continue;
                            String dataValue = data[0];
                            // Only the leading digit run of the first token is kept, so "3" gives
                            // 3. A token with no digit makes substring throw, which ends in null.
                            int y=0;
                            while(y< dataValue.length()) {
                                if(isDigit(dataValue.charAt(y))) {
                                    break;
                                }
                                y++;
                            }
                            int x=y+1;
                            while(x < dataValue.length()) {
                                if(!isDigit(dataValue.charAt(x)))
                                    break;
                                x++;
                            }
                            dataValue = dataValue.substring(y, x);
                            int pageObjNumber = Integer.parseInt(dataValue);
                            XrefEntry pageEntry = xrefList.get(pageObjNumber-1);
                            bufferBytes = readRange(raFile, pageEntry.getStartOffset(), pageEntry.getEndOffset());

                            // Parse the dictionary details
                            PdfObject dictionary = new PdfObject(-1,
                                    pageEntry.getObjectNumber(),
                                    pageEntry.getGeneration(),
                                    pageEntry.getStartOffset());
                            if(PdfObject.parse(dictionary, bufferBytes, xrefList)) {
                                // When the stream reports object number 0, its /Length is taken
                                // from a separate object via getLengthEntry, and a failed parse
                                // aborts with null.
                                if(dictionary.getStream().getObjectNumber() == 0) {
                                    // check length value
                                    XrefEntry lengthRef = dictionary.getLengthEntry();
                                    if(lengthRef != null) {
                                        bufferBytes = readRange(raFile, lengthRef.getStartOffset(),
                                                lengthRef.getEndOffset());
                                        if (!PdfObject.parseLength(
                                                dictionary, bufferBytes,
                                                xrefList))
                                            return null;
                                    }
                                }

                                // Up to bufferSize bytes of the image object are read to parse its
                                // dictionary keys. The stream data itself starts after the
                                // "stream" keyword found at 241.
                                startPos = dictionary.getStream().getStartOffset();
                                bufferBytes = new byte[bufferSize];
                                raFile.seek(startPos);
                                int n1 = bufferBytes.length;
                                int c = 0;
                                while(true) {
                                    n0 = raFile.read(bufferBytes, c, n1);
                                    if(n0 < 0) break;
                                    n1 -= n0;
                                    c += n0;
                                    if(n1 <=0) break;
                                }
                                String pgProperties = new String(bufferBytes);

                                long streamLimit = parseLongAfter("/Length", pgProperties);
                                long imageWidth = parseLongAfter("/Width", pgProperties);
                                long imageHeight = parseLongAfter("/Height", pgProperties);
                                long compression = parseLongAfter("/BitsPerComponent", pgProperties);
                                String colorSpace = extractValue("/ColorSpace", pgProperties);
                                String filter = extractValue("/Filter", pgProperties);
                                long colorComponentCount = 1;
                                long dictionaryPredictor = 0;
                                long bytesPerRow = 0;
                                if(!filter.isEmpty()) {
                                    if(filter.equalsIgnoreCase("/FlateDecode")) {
                                        dictionaryPredictor = parseLongAfter("/Predictor", pgProperties);
                                        bytesPerRow = parseLongAfter("/Columns", pgProperties);
                                        colorComponentCount = 0;
                                    }
                                }

                                dictionary.getStream().setLength(streamLimit);
                                dictionary.setSize((int) imageWidth, (int)imageHeight);
                                if(!filter.isEmpty()) {
                                    dictionary.getStream().setFilter(filter);
                                }

                                long streamOffset = findOffsetAfter("stream", pgProperties);
                                startPos += streamOffset;
                                // pageNumberToFetch is 1-based and counts only pages whose object
                                // parsed. A value of 0, or one above the page count, leaves bitmap
                                // null.
                                nImgCount += 1;
                                if(nImgCount == pageNumberToFetch) {
                                    // Read raw data
                                    raFile.seek(startPos);
                                    // The length must be non-negative, fit in the rest of the file
                                    // and fit in a Java array before the buffer is allocated.
                                    if(streamLimit < 0 || streamLimit > pdfDocSize - startPos
                                            || streamLimit > Integer.MAX_VALUE) return null;
                                    bufferBytes = new byte[(int)streamLimit];
                                    n1 = bufferBytes.length;
                                    c = 0;
                                    // The read loop stops at end of file, so a short file leaves
                                    // the tail of the buffer zero-filled instead of failing.
                                    while(true) {
                                        n0 = raFile.read(bufferBytes, c, n1);
                                        if(n0 < 0) break;
                                        n1 -= n0;
                                        c += n0;
                                        if(n1 <=0) break;
                                    }

                                    // Decide image extraction based on filter
                                    switch(filter)
                                    {
                                        // A DCTDecode stream is a complete JPEG, so it is decoded
                                        // as it stands.
                                        case "/DCTDecode":
                                        {
                                            BitmapFactory.Options dipOptions = new BitmapFactory.Options();
                                            dipOptions. inMutable = true;
                                            bitmap = BitmapFactory.decodeByteArray(bufferBytes, 0, bufferBytes.length,
                                                    dipOptions);
                                        }
                                        break;

                                        // The FlateDecode stream is zlib data, the same format as
                                        // a PNG IDAT payload, so it is wrapped in IHDR, IDAT and
                                        // IEND chunks rather than inflated here. The PNG decoder
                                        // then expects every row to start with a filter-type byte,
                                        // as rows have when the PDF stream used a PNG predictor
                                        // (/Predictor 10 or above).
                                        case "/FlateDecode":
                                        {
                                            int cc = (int)colorComponentCount;

                                            byte[] bufferForHeader = null;
                                            byte[] buffer = null;
                                            byte[] endBuffer = null;
                                            final int PNG_CHUNK_READ_SIZE = 8192;
                                            // Chunk type "IDAT"
                                            final int PNG_IDAT_CHUNK_TYPE = 0x49444154;
                                            // Add IHDR chunk
                                            int nWidth = (int)imageWidth;
                                            int nHeight = (int)imageHeight;
                                            int depth = (int) compression;
                                            // PNG color type: 0 grayscale, 2 rgb, 3 indexed
                                            int colorType = cc;
                                            int compressionMethod = 0;
                                            int filterMethod = 0;
                                            int interlaceMethod =0;
                                            bufferForHeader = buildIhdrChunk(nWidth, nHeight, depth, colorType,
                                                    compressionMethod,filterMethod, interlaceMethod);
                                            endBuffer = buildIendChunk();

                                            // Each chunk needs 4 length bytes, 4 type bytes, up to
                                            // 8192 data bytes and 4 CRC bytes.
                                            buffer = new byte[PNG_CHUNK_READ_SIZE + 12];
                                            // This is ceiling division. For example, 20000 bytes
                                            // gives 2 full chunks plus 1 partial chunk, which is 3
                                            // chunks and 36 bytes of overhead, so imageBuffer is
                                            // sized exactly.
                                            long totalChunks = bufferBytes.length / PNG_CHUNK_READ_SIZE;

                                            if (bufferBytes.length % PNG_CHUNK_READ_SIZE > 0) totalChunks += 1;
                                            int idxPos = 0;
                                            int inputOffset = 0;
                                            int remainingLength = bufferBytes.length;
                                            // Each IDAT chunk adds 12 bytes: length, type and CRC
                                            byte[] imageBuffer = new byte[bufferForHeader.length +
                                                    ((int)(totalChunks*12)) + bufferBytes.length +
                                                    endBuffer.length];
                                            /*
                                             Add Header
                                            */
                                            System.arraycopy(bufferForHeader, 0, imageBuffer, 0, bufferForHeader.length);
                                            idxPos += bufferForHeader.length;

                                            PngChunkWriter chunkWriter = new PngChunkWriter();
                                            do {
                                                if(PNG_CHUNK_READ_SIZE > remainingLength) {
                                                    n = remainingLength;
                                                    remainingLength = 0;
                                                }
                                                else {
                                                    n = PNG_CHUNK_READ_SIZE;
                                                    remainingLength -= PNG_CHUNK_READ_SIZE;
                                                }

                                                // An empty stream writes no IDAT chunk, so the PNG
                                                // has only a header and IEND, and decoding gives
                                                // null.
                                                if(n > 0) {

                                                    ByteCursor cursor = new ByteCursor(0);
                                                    PngChunkWriter.Bytes.putInt(n, buffer, cursor);
                                                    PngChunkWriter.Bytes.putInt(PNG_IDAT_CHUNK_TYPE, buffer, cursor);
                                                    System.arraycopy(bufferBytes, inputOffset, buffer, cursor.position, n);
                                                    inputOffset += n;
                                                    cursor.position += n;

                                                    // The CRC starts at offset 4, the chunk type, so the
                                                    // length field is left out of it as PNG requires.
                                                    chunkWriter.writeCrc(buffer, 4, n);
                                                    int copylen = n + 12;
                                                    System.arraycopy(buffer, 0, imageBuffer,
                                                            idxPos, copylen);
                                                    idxPos += copylen;
                                                }
                                                if(remainingLength <=0) break;
                                            }while(true);

                                            System.arraycopy(endBuffer, 0, imageBuffer, idxPos, endBuffer.length);
                                            idxPos += endBuffer.length;

                                            BitmapFactory.Options dipOptions = new BitmapFactory.Options();
                                            dipOptions. inMutable = true;
                                            bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length,
                                                    dipOptions);
                                        }
                                        break;

                                        default:
                                            break;
                                    }

                                    // The page's /Contents stream is read the same way, so
                                    // pdfContent receives its location and its text.
                                    if(pdfContent != null) {
                                        pdfContent.setSize((int) imageWidth, (int) imageHeight);
                                        pdfContent.setObjectNumber(dictionary.getContents().getObjectNumber());
                                        pdfContent.setGeneration(dictionary.getContents().getGeneration());
                                        // Extract textContent
                                        StringBuilder contentBuffer = new StringBuilder();
                                        long b1 = dictionary.getContents().getStartOffset();
                                        pdfContent.setOffset(b1);

                                        byte[] contentCharBuffer = new byte[bufferSize];
                                        raFile.seek(b1);
                                        int c2 = contentCharBuffer.length;
                                        int cp = 0;
                                        while(true) {
                                            int n2 = raFile.read(contentCharBuffer, cp, c2);
                                            if(n2 < 0) break;
                                            c2 -= n2;
                                            cp += n2;
                                            if(c2 <=0) break;
                                        }
                                        pgProperties = new String(contentCharBuffer);
                                        streamLimit = parseLongAfter("/Length", pgProperties);
                                        filter = extractValue("/Filter", pgProperties);
                                        streamOffset = b1 + findOffsetAfter("stream", pgProperties);
                                        raFile.seek(streamOffset);
                                        if(streamLimit < 0 || streamLimit > pdfDocSize - streamOffset
                                                || streamLimit > Integer.MAX_VALUE) return null;
                                        bufferBytes = new byte[(int)streamLimit];
                                        n1 = bufferBytes.length;
                                        c = 0;
                                        while(true) {
                                            n0 = raFile.read(bufferBytes, c, n1);
                                            if(n0 < 0) break;
                                            n1 -= n0;
                                            c += n0;
                                            if(n1 <=0) break;
                                        }
                                        // Check the filter
                                        switch(filter)
                                        {
                                            // A FlateDecode content stream is inflated. If inflate
                                            // returns null, the text stays empty. Any other filter
                                            // is passed through as raw ASCII.
                                            case "/FlateDecode":
                                                contentCharBuffer = inflate(bufferBytes);
                                                if(contentCharBuffer != null) {
                                                    String s3 = new String(contentCharBuffer, StandardCharsets.US_ASCII);
                                                    contentBuffer.append(s3);
                                                }
                                                break;
                                            default:
                                                contentBuffer.append(new String(bufferBytes, StandardCharsets.US_ASCII));
                                                break;
                                        }
                                        pdfContent.setText(contentBuffer.toString());
                                    }
                                    // This break leaves the page loop once the requested image has
                                    // been read.
                                    break;
                                }
                            } else {
                                // object not fetched
                                return null;
                            }

                        }
                    }
                } catch (Exception ex) {
                    // Every failure, including index and number-format errors from malformed
                    // input, comes back as null, so callers cannot tell the causes apart.
                    return null;
                } finally {
                    // The file is closed here on every path, including the early returns inside
                    // try.
                    if(raFile != null) {
                        try {
                            raFile.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        raFile = null;
                    }
                }
            }
        }

        return bitmap;
    }

    public static String bufferToString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate() leaves the caller's buffer position unchanged.
        buffer.duplicate().get(bytes);
        return new String(bytes);
    }
}
