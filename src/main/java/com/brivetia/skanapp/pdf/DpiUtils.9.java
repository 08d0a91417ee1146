package com.brivetia.skanapp.pdf;

import android.graphics.Bitmap;
import com.brivetia.skanapp.AppUtils;
import com.brivetia.skanapp.ColorModeType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DpiUtils {

    /* Global constants */
    public static final int NONE = 0;
    public static final int CODE_2 = 2;
    public static final int MAX_OCR_CHARS = 18000;

    /**
     * Compresses the bitmap to PNG or JPEG. For PNG it also fills pdfImage's size, bit depth,
     * color space and filter from IHDR and returns only the joined IDAT data. On any exception it
     * appends a message and returns null.
     */
    private static byte [] bitmapToStreamBytes(PdfImage pdfImage, Bitmap bitmap, StringBuilder strbErrorMessages){
        byte [] returnBytes;
        byte [] btxObjStreamBytes;
        int iIDATChkCnt;

        try{
            returnBytes = null;
            /* Compress the bitmap in memory to PNG or JPEG */
            ByteArrayOutputStream base64Stream = new ByteArrayOutputStream();

            // For JPEG the quality is the highest, 100.
            bitmap.compress(pdfImage.isPng() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100 /* ignored for PNG */, base64Stream);
            btxObjStreamBytes = base64Stream.toByteArray();
            int iStreamLength = btxObjStreamBytes.length;

            /* For PNG streams we need to special parse the full bytes to get the decoded bitmap bytes */
            int iStreamIndex = 0;
            ByteCursor ibtxObjStreamIndex = new ByteCursor(iStreamIndex);

            int iPNGSig = 8;
            // isPng() is tested first so JPEG output never moves the cursor; isPngSignature
            // advances it by 8 whether or not the signature matches.
            if (pdfImage.isPng() && isPngSignature(btxObjStreamBytes, iPNGSig, ibtxObjStreamIndex)) {
                int iSigEnd = ibtxObjStreamIndex.index;
                boolean bIEndChunk = false;

                /* Length and label of the first chunk */
                int iIDATLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                String strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                /* If this is an IHdr chunk then parse out the image attributes */

                if (strChunkLabel.equalsIgnoreCase("IHDR")){
                    // IHDR data is width and height (4 bytes each), then bit depth, color type,
                    // compression, filter and interlace (1 byte each), 13 bytes in all.
                    int iImW = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    int iImH = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    pdfImage.setSize(iImW, iImH);
                    /* Write PDF attributes */
                    pdfImage.setBitsPerComponent(readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex));
                    // PNG color types 0, 2 and 3 map to PDF color spaces. Types with alpha match
                    // no case and leave the color space and component count unchanged.
                    switch (readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex)){
                        case NONE: //GrayScale | NoAlphaChannel
                        {
                            pdfImage.setColorSpace("/DeviceGray");
                            pdfImage.setColorComponents(1);
                            break;
                        }
                        case CODE_2: //TrueColor | NoAlphaChannel
                        {
                            pdfImage.setColorSpace("/DeviceRGB");
                            pdfImage.setColorComponents(3);
                            break;
                        }
                        case 3: //Palette
                        {
                            pdfImage.setColorSpace("/Indexed");
                            pdfImage.setColorComponents(1);
                            break;
                        }
                    }
                    int iCompMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);
                    if (iCompMethod == 0){
                        // PNG compression method 0 is zlib deflate, which PDF decodes with
                        // /FlateDecode.
                        pdfImage.setFilter("/FlateDecode");
                    }
                    int iFilterMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);     // filter method, not used
                    int iIterlaceMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);      // 1 for Adam7 interlace and 0 for None (No interlace)
                    // Only compression method 0 without interlacing is unpacked; otherwise the
                    // full PNG file bytes are returned.
                    if (iCompMethod != 0 || iIterlaceMethod != 0){
                        /* We return the full 'raw' stream for these cases */
                        return btxObjStreamBytes;
                    }
                }

                /* Skip chunks up to the first IDAT; each chunk has 12 bytes of length, label and CRC besides its data */
                iIDATLen = iIDATLen + 12;
                // Each chunk is a 4-byte length, a 4-byte label, its data and a 4-byte CRC, so the
                // next chunk starts length + 12 bytes on. For a 13-byte IHDR after the 8-byte
                // signature, that is 8 + 13 + 12 = 33. On this path the value is always at least
                // 20, which also marks that the PNG was parsed.
                iIDATChkCnt = iSigEnd + iIDATLen;
                ibtxObjStreamIndex.index = iIDATChkCnt;
                int iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                // A PNG without an IDAT moves the cursor past the array end; the exception is
                // caught and null is returned.
                while (!strChunkLabel.equalsIgnoreCase("IDAT")){
                    iIDATChkLen = iIDATChkLen + 12;
                    iIDATChkCnt = iIDATChkCnt + iIDATChkLen;
                    ibtxObjStreamIndex.index = iIDATChkCnt;
                    iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                }
                ibtxObjStreamIndex.index = iIDATChkCnt;

                /* Now we have found the first IDAT chunk. Count the IDAT chunks and add up their lengths */
                int iIDATChunkPos = iIDATChkCnt;
                int iIDATChunks = 0;
                int iIDATTotalLen = 0;
                // On entry iIDATChkLen holds the data length of the first IDAT; each pass adds it,
                // then reads the header of the chunk that follows.
                while (strChunkLabel.equalsIgnoreCase("IDAT")){
                    iIDATChunks++;
                    iIDATTotalLen += iIDATChkLen;
                    iIDATChkLen = iIDATChkLen + 12;
                    iIDATChunkPos = iIDATChunkPos + iIDATChkLen;
                    ibtxObjStreamIndex.index = iIDATChunkPos;
                    iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                }
                if (strChunkLabel.equalsIgnoreCase("IEND")){
                    bIEndChunk = true;
                }

                if (bIEndChunk){
                    /* Yes - we are at the end */
                    returnBytes = new byte [iIDATTotalLen];
                    ibtxObjStreamIndex.index = iIDATChkCnt;

                    int iIDATStreamIndex = 0;
                    /* Concatenate the data of all IDATs to one binary buffer */
                    for (int idatLoopIndex = 0; idatLoopIndex < iIDATChunks; idatLoopIndex++){
                        // Starts again at the first IDAT; the count loop only counted consecutive
                        // IDAT chunks, so iIDATChunks passes cover exactly those.
                        iIDATLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                        strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                        System.arraycopy(btxObjStreamBytes, ibtxObjStreamIndex.index, returnBytes, iIDATStreamIndex, iIDATLen);
                        // Skip the 4-byte CRC so the cursor lands on the next chunk's length
                        // field.
                        ibtxObjStreamIndex.index += iIDATLen + 4;
                        iIDATStreamIndex += iIDATLen;
                    }
                }
            } else{
                iIDATChkCnt = 0;
            }
        } catch (Exception ex) {
            strbErrorMessages.append(String.format("getXObjectStreamBytes. Ex:%s", ex.getMessage()));
            AppUtils.addDebugLog(String.format("PDF. getXObjectStreamBytes Ex:%s", strbErrorMessages.toString()), true);
            return null;
        }
        /* Not a parsed PNG: return the whole buffer, else the extracted IDAT data */
        if (iIDATChkCnt == 0) return btxObjStreamBytes;
        return returnBytes;
    } //bitmapToStreamBytes

    /**
     * strFolder is joined to the file name with no separator added, so it must end with one. A
     * missing file gives null and a message.
     */
    private static byte [] fileToStreamBytes(PdfImage pdfImage, String strFolder, StringBuilder strbErrorMessages){
        String strFilePath = strFolder + pdfImage.getFileName();
        File frOrigin = new File(strFilePath);
        byte [] returnBytes = null;
        BufferedInputStream sfOriginStream = null;
        try{
            if (!frOrigin.exists()){
                String strErrorMessage = "File not found: %s";
                strbErrorMessages.append(String.format(strErrorMessage, strFilePath));
                return null;
            }
            byte[] btxObjStreamBytes = new byte[(int)frOrigin.length()];
            sfOriginStream = new BufferedInputStream(new FileInputStream(frOrigin));
            sfOriginStream.read(btxObjStreamBytes, 0, btxObjStreamBytes.length);
            sfOriginStream.close();

            ByteCursor ibtxObjStreamIndex = new ByteCursor(0);
            int iStreamLength = btxObjStreamBytes.length;
            int iIDATChkCnt;

            int iPNGSig = 8;
            /* Only black and white pages are parsed as PNG */
            if (pdfImage.getColorMode() == ColorModeType.BW && isPngSignature(btxObjStreamBytes, iPNGSig, ibtxObjStreamIndex)) {
                int iSigEnd = ibtxObjStreamIndex.index;
                boolean bIEndChunk = false;

                /* Length and label of the first chunk */
                int iIDATLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                String strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);

                if (strChunkLabel.equalsIgnoreCase("IHDR")){
                    int iImW = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    int iImH = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    pdfImage.setSize(iImW, iImH);
                    pdfImage.setBitsPerComponent(readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex));
                    switch (readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex)){
                        case NONE: //GrayScale | NoAlphaChannel
                        {
                            pdfImage.setColorSpace("/DeviceGray");
                            pdfImage.setColorComponents(1);
                            break;
                        }
                        case CODE_2: //TrueColor | NoAlphaChannel
                        {
                            pdfImage.setColorSpace("/DeviceRGB");
                            pdfImage.setColorComponents(3);
                            break;
                        }
                        case 3: //Palette
                        {
                            pdfImage.setColorSpace("/Indexed");
                            pdfImage.setColorComponents(1);
                            break;
                        }
                    }
                    int iCompMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);
                    if (iCompMethod == 0){
                        pdfImage.setFilter("/FlateDecode");
                    }
                    int iFilterMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);     // filter method, not used
                    int iIterlaceMethod = readHexInt(btxObjStreamBytes, 1, ibtxObjStreamIndex);      // 1 for Adam7 interlace and 0 for None (No interlace)
                    if (iCompMethod != 0 || iIterlaceMethod != 0){
                        /* We return the full 'raw' stream for these cases */
                        return btxObjStreamBytes;
                    }
                }

                /* Skip chunks up to the first IDAT; each chunk has 12 bytes of length, label and CRC besides its data */
                iIDATLen = iIDATLen + 12;
                // Same chunk arithmetic as in bitmapToStreamBytes; the nonzero result later
                // selects returnBytes over the whole file.
                iIDATChkCnt = iSigEnd + iIDATLen;
                ibtxObjStreamIndex.index = iIDATChkCnt;
                int iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                while (!strChunkLabel.equalsIgnoreCase("IDAT")){
                    iIDATChkLen = iIDATChkLen + 12;
                    iIDATChkCnt = iIDATChkCnt + iIDATChkLen;
                    ibtxObjStreamIndex.index = iIDATChkCnt;
                    iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                }
                ibtxObjStreamIndex.index = iIDATChkCnt;

                /* Count the IDAT chunks and add up their lengths */
                int iIDATChunkPos = iIDATChkCnt;
                int iIDATChunks = 0;
                int iIDATTotalLen = 0;
                while (strChunkLabel.equalsIgnoreCase("IDAT")){
                    iIDATChunks++;
                    iIDATTotalLen += iIDATChkLen;
                    iIDATChkLen = iIDATChkLen + 12;
                    iIDATChunkPos = iIDATChunkPos + iIDATChkLen;
                    ibtxObjStreamIndex.index = iIDATChunkPos;
                    iIDATChkLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                    strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                }
                if (strChunkLabel.equalsIgnoreCase("IEND")){
                    bIEndChunk = true;
                }

                if (bIEndChunk){
                    returnBytes = new byte [iIDATTotalLen];
                    ibtxObjStreamIndex.index = iIDATChkCnt;

                    int iIDATStreamIndex = 0;
                    /* Concatenate the data of all IDATs to one binary buffer */
                    for (int idatLoopIndex = 0; idatLoopIndex < iIDATChunks; idatLoopIndex++){
                        iIDATLen = readHexInt(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                        strChunkLabel = readAsciiString(btxObjStreamBytes, 4, ibtxObjStreamIndex);
                        System.arraycopy(btxObjStreamBytes, ibtxObjStreamIndex.index, returnBytes, iIDATStreamIndex, iIDATLen);
                        ibtxObjStreamIndex.index += iIDATLen + 4;
                        iIDATStreamIndex += iIDATLen;
                    }
                }
            } else{
                iIDATChkCnt = 0;
            }
            /* Not a parsed PNG: return the whole buffer, else the extracted IDAT data */
            if (iIDATChkCnt != 0) return returnBytes;
            return btxObjStreamBytes;
        } catch (FileNotFoundException fnfEx){
            String strErrorMessage = fnfEx.getMessage();
            strbErrorMessages.append(strErrorMessage);
            return null;
        } catch (Exception ex){
            strbErrorMessages.append(String.format("getXObjectStreamBytes. Ex:%s", ex.getMessage()));
            /* Remove the unreadable file */
            try{
                if (frOrigin.exists()){
                    frOrigin.delete();
                }
            } catch (Exception delEx){
                strbErrorMessages.append(String.format(" %s", delEx.getMessage()));
            } finally {
                AppUtils.addDebugLog(String.format("PDF. getXObjectStreamBytes Ex:%s", strbErrorMessages.toString()), true);
            }
            return null;
        } finally {
            if(sfOriginStream != null){
                try{
                    sfOriginStream.close();
                } catch (IOException iex) { /*nothing*/}
            }
        }
    } //fileToStreamBytes

    /* Utility bytearray functions below */
    private static byte [] readFileBytes(String strFilePath, StringBuilder strbErrorMessages){
        /* Open a file stream and read into the buffer the whole file */
        File frOrigin;
        BufferedInputStream sfOriginStream = null;
        try{
            frOrigin = new File(strFilePath);
            if (!frOrigin.exists()){
                String strErrorMessage = "File not found: %s";
                strbErrorMessages.append(String.format(strErrorMessage, strFilePath));
                return null;
            } else{
                byte[] byteSDCardSrcFileBytes = new byte[(int)frOrigin.length()];
                sfOriginStream = new BufferedInputStream(new FileInputStream(frOrigin));
                sfOriginStream.read(byteSDCardSrcFileBytes, 0, byteSDCardSrcFileBytes.length);
                sfOriginStream.close();
                return byteSDCardSrcFileBytes;
            } //else -> if (!frOrigin.exists())
        } catch (FileNotFoundException fnfEx){
            String strErrorMessage = fnfEx.getMessage();
            strbErrorMessages.append(strErrorMessage);
        } catch (Exception ex){
            /* Other read errors just give null */
        } finally {
            if(sfOriginStream != null){
                try{
                    sfOriginStream.close();
                } catch (IOException iex) { /*nothing*/}
            } //if(sfOriginStream != null)
        } //try{frOrigin...
        // Reached after any exception; only FileNotFoundException adds a message.
        return null;
    } //readFileBytes

    /* We translate the byte array to hex and see if it matches the string below (signature of a png stream) - 89504E470D0A1A0A */
    public static boolean isPngSignature(byte [] byImage, int iLength, ByteCursor iStreamIndex){
        StringBuilder strHexSB = new StringBuilder();
        for (int i = 0; i < iLength; i++){
            // Throws ArrayIndexOutOfBoundsException when fewer than iLength bytes remain.
            strHexSB.append(String.format("%02X", byImage[iStreamIndex.index++]));
        } //Read grp of bytes
        String strHexOut = strHexSB.toString();
        if (strHexOut.equalsIgnoreCase("89504E470D0A1A0A")){
            return true;
        } else{
            return false;
        } //if (strHex.equalsIgnoreCase("89504E470D0A1A0A"))
    }//isPNGSignature

    public static void writeHexBytes(byte [] byBuffer, String strHex, ByteCursor iStreamIndex){
        /* Convert the hex string to an int and then send it out as a writebyte */
        for (int i = 0; i < strHex.length(); i+=2){
            String strByteHex = String.format("%s%s", strHex.charAt(i), strHex.charAt(i+1));
            int iByteInt = Integer.parseInt(strByteHex, 16);
            /* Write out the byte */
            byBuffer[iStreamIndex.index++] = (byte)(iByteInt & 0xFF);
        } //Read grp of bytes
    } //writeHexBytes

    /**
     * Reads iBytes bytes at the cursor as one unsigned big-endian number, the byte order PNG uses,
     * and advances the cursor.
     */
    public static int readHexInt(byte [] btxStreamBytes, int iBytes, ByteCursor ibtxObjStreamIndex){
        StringBuilder sbHex = new StringBuilder();
        for (int i = 0; i < iBytes; i++){
            sbHex.append(String.format("%02X", btxStreamBytes[ibtxObjStreamIndex.index++]));
        } //Read grp of bytes
        String strHex = sbHex.toString();
        // A 4-byte value of 0x80000000 or more does not fit an int, so parseInt throws
        // NumberFormatException.
        return Integer.parseInt(strHex, 16);
    } //readHexInt
    public static String readAsciiString(byte [] btxStreamBytes, int iBytes, ByteCursor ibtxObjStreamIndex){
        StringBuilder sbAscii = new StringBuilder();
        for (int i = 0; i < iBytes; i++){
            // The signed byte is cast straight to char, so bytes of 0x80 and above become chars
            // from U+FF80 up and never equal an ASCII label.
            sbAscii.append(String.format("%s", (char)btxStreamBytes[ibtxObjStreamIndex.index++]));
        } //Read grp of bytes
        return sbAscii.toString();
    } //readAsciiString
} //DpiUtils
