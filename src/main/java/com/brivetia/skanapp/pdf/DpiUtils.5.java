package com.brivetia.skanapp.pdf;
import com.brivetia.skanapp.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class DpiUtils {

    private static int bufferSize = 2048;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_7 = 7;
    public static final int MAX_OCR_CHARS_2 = 18000;
    public static final int OCR_TYPE_V2 = 2;

    private ArrayList<XrefEntry> objects;
    private int rootIndex;
    private int pagesIndex;
    private int infoIndex;

    /**
     * Splits the PDF at pdfPath into chunks whose estimated size stays below maxSize.
     * Each chunk is written to tempDirPath first and then copied next to the source file.
     * Returns 0 on success, otherwise an error code.
     */
    private synchronized int splitPdf(String pdfPath, String tempDirPath, long maxSize, ArrayList<PdfChunk> pdfChunks) {

        RandomAccessFile randomAccessFile = null;
        File pdfFile;

        PdfRequestOptions opts = new PdfRequestOptions(0L);

        pdfFile = new File(pdfPath);
        String fileName = pdfFile.getName();
        String pdfAbsolutePath = pdfFile.getAbsolutePath();
        String pdfDir = pdfAbsolutePath.substring(0,
                pdfAbsolutePath.lastIndexOf(fileName));

        if (fileName.lastIndexOf(".") < 0) {
            return 12;
        }
        if (pdfFile.length() < bufferSize) {
            return 10;
        }
        opts.offset = pdfFile.length() - bufferSize;

        try {
            randomAccessFile = new RandomAccessFile(pdfFile, "r");
            byte[] bytes = new byte[bufferSize];
            randomAccessFile.seek(opts.offset);
            long bytesRead = randomAccessFile.read(bytes, 0, bufferSize);
            if (bytesRead < 0) {
                return 10;
            }

            String k = new String(bytes);

            if (k.contains("startxref") || k.contains("%%EOF")) {

                int xrefOffSetIdx = k.indexOf("startxref");
                xrefOffSetIdx += "startxref".length();

                while (true) {
                    if (isDigit(k.charAt(xrefOffSetIdx))) {
                        break;
                    } else {
                        xrefOffSetIdx++;
                    }
                }

                int EOFIdx = k.indexOf("%%EOF");
                while (true) {
                    if (isDigit(k.charAt(EOFIdx))) {
                        break;
                    } else {
                        EOFIdx--;
                    }
                }

                String temp = k.substring(xrefOffSetIdx, EOFIdx + 1);
                long xrefStartOffSet = Long.parseLong(temp);
                opts.offset = xrefStartOffSet;

                randomAccessFile.seek(opts.offset + "xref".length());//go straight to the xref table

                String line;
                while (true) {
                    line = randomAccessFile.readLine();
                    if (!line.isEmpty()) {
                        break;
                    }
                }

                String[] lines = line.split(" ");

                int first = Integer.parseInt(lines[0]);
                int last = Integer.parseInt(lines[1]);

                byte[] aRow = new byte[20];
                while (first < last) {

                    randomAccessFile.read(aRow, 0, aRow.length);
                    String sRow = new String(aRow);
                    String[] sRows = sRow.split(" ");
                    if (sRows.length != 3) {
                        first++;
                        continue;
                    }

                    int offset_ = Integer.parseInt(sRows[0]);
                    int gen = Integer.parseInt(sRows[1]);
                    char c = sRows[2].charAt(0);

                    switch (c) {
                        case 'n'://in-use entry
                            XrefEntry xrefEntry = new XrefEntry(1, first, gen, offset_);
                            objects.add(xrefEntry);
                            break;

                        case 'f'://free entry
                            break;
                    }

                    first++;
                }

                while(true){
                    line = randomAccessFile.readLine();
                    if(line == null){
                        break;
                    }

                    if(line.contains("startxref")){
                        break;
                    }

                    if(line.contains("/Size")){
                        //size is not needed
                    }else if(line.contains("/Info")){
                        infoIndex = parseObjectNumber("/Info", line) - 1;
                    }else if(line.contains("/Root")){
                        rootIndex = parseObjectNumber("/Root", line) - 1;
                    }
                }

                byte[] rootObjBytes;
                byte[] pagesObjBytes;
                byte[] rawImg;
                PdfObject pdfObject;

                if(rootIndex >= 0){

                    XrefEntry xrefEntry_1 = objects.get(rootIndex);
                    XrefEntry xrefEntry_2  = objects.get(rootIndex + 1);
                    rootObjBytes = readRange(randomAccessFile, xrefEntry_1.getOffset(), xrefEntry_2.getOffset());
                }else{
                    return 10;
                }

                pagesIndex = parseObjectNumber("/Pages", new String(rootObjBytes)) - 1;

                XrefEntry xrefEntry = objects.get(pagesIndex);
                XrefEntry nextEntry = objects.get(pagesIndex + 1);

                pagesObjBytes = readRange(randomAccessFile, xrefEntry.getOffset(), nextEntry.getOffset());

                long streamOffset;
                long streamLen;

                //lets parse the pages object
                PdfObjectRef pdfObjectRef = new PdfObjectRef(0, xrefEntry.getNumber(), xrefEntry.getGeneration(), xrefEntry.getOffset());

                String src = new String(pagesObjBytes);
                src = src.subSequence(src.indexOf("[") + "[".length(), src.indexOf("]")).toString();

                String[] tokens = src.split("R");
                if(tokens.length < 1){
                    return 10;
                }

                long xrefMax = xrefStartOffSet;

                int idx = -1;
                PdfChunk pdfChunk;
                long aSize = 4096L;
                pdfChunk = new PdfChunk();

                for(String token : tokens){

                    String[] tks = token.split(" ");
                    if(tks.length < 2){
                        continue;
                    }

                    String dirty = tks[0];
                    int objectNumber = 0;
                    for(int i = 0; i < dirty.length(); i++){
                        if(!isDigit(dirty.charAt(i))){
                            continue;
                        }


                        int x=i+1;
                        while(x < dirty.length() && isDigit(dirty.charAt(x))){
                            x++;
                        }

                        dirty = dirty.substring(i, x);
                        objectNumber = Integer.parseInt(dirty);
                        break;
                    }

                    XrefEntry xrefEntry1 = objects.get(objectNumber - 1);
                    XrefEntry xrefEntry2 = objects.get(objectNumber);

                    long offset_1 = xrefEntry1.getOffset();
                    long offset_2 = xrefEntry2.getOffset();

                    rootObjBytes = readRange(randomAccessFile, offset_1, offset_2);
                    pdfObject = new PdfObject(idx, xrefEntry1.getNumber(), xrefEntry1.getGeneration(), xrefEntry1.getOffset());
                    boolean success = PdfObject.parse(pdfObject, rootObjBytes, objects);
                    if(!success){
                        return 10;
                    }

                    streamOffset = pdfObject.getStream().getOffset();

                    //read the start of the stream object
                    byte[] rawImageBuff = new byte[bufferSize];

                    //1. read /Length

                    randomAccessFile.seek(streamOffset);
                    int bytesToRead = rawImageBuff.length;
                    int _read = 0;
                    int __read = 0;
                    while(true){
                        _read = randomAccessFile.read(rawImageBuff, __read, bytesToRead);

                        if(_read < 0){
                            break;
                        }else{
                            bytesToRead -= _read;
                            __read += _read;
                        }

                        if(bytesToRead <= 0){
                            break;
                        }
                    }

                    streamLen = parseLongAfter("/Length", new String(rawImageBuff));
                    pdfObject.getStream().setLength(streamLen);

                    pdfObjectRef.addObject(pdfObject, true);

                    if(aSize + MAX_OCR_CHARS_2 + streamLen > maxSize){

                        //close the current chunk and start a new one
                        pdfChunk.setSize(aSize);
                        pdfChunks.add(pdfChunk);

                        pdfChunk = new PdfChunk();

                        aSize = 4096L;

                    }

                    idx++;

                    if(!pdfChunk.hasStartIndex()){
                        pdfChunk.setStartIndex(idx);
                    }

                    pdfChunk.setEndIndex(idx);
                    aSize += (streamLen + MAX_OCR_CHARS_2);
                }

                pdfChunk.setSize(aSize);
                pdfChunks.add(pdfChunk);

                //split the file
                int startPage;
                int endPage;
                int pageCount;
                int idx_ = 1;
                for(PdfChunk pdfChunk_:pdfChunks){
                    pdfChunk_.finalizeRange();
                    startPage = pdfChunk_.getStartIndex();
                    endPage = pdfChunk_.getEndIndex();
                    pageCount = endPage - startPage + 1;

                    int i_ = fileName.lastIndexOf(".");
                    Object[] data = {fileName.substring(0, i_), idx_++, fileName.substring(i_)};

                    String subFileName = String.format("%s-%d%s", data);

                    Object[] data_ = {pdfDir, subFileName};
                    String subPdfPath = String.format("%s%s", data_);

                    //temp
                    String __subPdfPath = String.format("%s%s", tempDirPath, subFileName);

                    pdfChunk_.setOutputPath(subPdfPath);
                    pdfChunk_.setTempPath(__subPdfPath);

                    FileOutputStream fileOutputStream = null;

                    try{
                        File pdfChunkFile_ = new File(__subPdfPath);
                        fileOutputStream = new FileOutputStream(pdfChunkFile_);

                        PdfRequestOptions options = new PdfRequestOptions(0L);

                        //write header
                        int retMain = writeHeader(fileOutputStream, options);
                        if(retMain != 0){
                            return retMain;
                        }

                        //infoIndex is an index into objects, not an object number
                        XrefEntry xrefEntry_1 = objects.get(infoIndex);

                        xrefEntry_1.setOffset(options.offset);

                        //	i. get start and end offset
                        randomAccessFile.seek(xrefEntry_1.getOffset());
                        XrefEntry infoXrefEntry2 = objects.get(xrefEntry_1.getNumber());

                        //	ii. write to file
                        rootObjBytes = readRange(randomAccessFile, xrefEntry_1.getOffset(), infoXrefEntry2.getOffset());
                        fileOutputStream.write(rootObjBytes, 0, rootObjBytes.length);

                        options.offset += rootObjBytes.length;

                        fileOutputStream.flush();
                        fileOutputStream.getFD().sync();

                        XrefEntry xrefEntry2;

                        //objects between the info object and the root object
                        if(rootIndex > infoIndex + 1){

                            xrefEntry_1 = objects.get(infoIndex + 1);

                            xrefEntry_1.setOffset(options.offset);

                            //	i. get start and end offset
                            randomAccessFile.seek(xrefEntry_1.getOffset());
                            xrefEntry2 = objects.get(rootIndex);

                            //	ii. write to file
                            rootObjBytes = readRange(randomAccessFile, xrefEntry_1.getOffset(), xrefEntry2.getOffset());
                            if(rootObjBytes.length > 0){
                                fileOutputStream.write(rootObjBytes, 0, rootObjBytes.length);

                                options.offset += rootObjBytes.length;

                                fileOutputStream.flush();
                                fileOutputStream.getFD().sync();
                            }
                        }

                        //root catalog object
                        xrefEntry_1 = objects.get(rootIndex);
                        xrefEntry_1.setOffset(options.offset);

                        //	i. get start and end offset
                        randomAccessFile.seek(xrefEntry_1.getOffset());
                        xrefEntry2 = objects.get(xrefEntry_1.getNumber());

                        //	ii. write to file
                        rootObjBytes = readRange(randomAccessFile, xrefEntry_1.getOffset(), xrefEntry2.getOffset());
                        fileOutputStream.write(rootObjBytes, 0, rootObjBytes.length);

                        options.offset += rootObjBytes.length;

                        fileOutputStream.flush();
                        fileOutputStream.getFD().sync();

                        //pagesObj & its kids
                        pdfObjectRef.setOffset(options.offset);

                        int retMain_ = writePagesRange(fileOutputStream, options, pdfObjectRef, startPage, pageCount);
                        if(retMain_ != 0){
                            return retMain_;
                        }

                        PdfObject pdfObject_1;
                        GPDFContents contents;
                        PageResources resources;
                        PdfImage pdfImage;
                        for(int j=startPage; j<=endPage; j++){

                            pdfObject_1 = (PdfObject) pdfObjectRef.getObject(j);
                            contents = pdfObject_1.getContents();
                            resources = pdfObject_1.getResources();
                            pdfImage = pdfObject_1.getStream();

                            //page object
                            randomAccessFile.seek(pdfObject_1.getOffset());
                            rawImg = readRange(randomAccessFile, pdfObject_1.getOffset(), contents.getOffset());
                            pdfObject_1.setOffset(options.offset);
                            fileOutputStream.write(rawImg, 0, rawImg.length);

                            options.offset += rawImg.length;

                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();


                            //contents object
                            randomAccessFile.seek(contents.getOffset());
                            rawImg = readRange(randomAccessFile, contents.getOffset(), resources.getOffset());
                            contents.setOffset(options.offset);
                            fileOutputStream.write(rawImg, 0, rawImg.length);

                            options.offset += rawImg.length;

                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();

                            //resources object
                            randomAccessFile.seek(resources.getOffset());
                            rawImg = readRange(randomAccessFile, resources.getOffset(), pdfImage.getOffset());
                            resources.setOffset(options.offset);
                            fileOutputStream.write(rawImg, 0, rawImg.length);

                            options.offset += rawImg.length;

                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();

                            //stream object, which ends at the next object or at the xref table
                            randomAccessFile.seek(pdfImage.getOffset());
                            if(pdfImage.getNumber() >= objects.size()){
                                rawImg = readRange(randomAccessFile, pdfImage.getOffset(), xrefMax);
                            }else{
                                rawImg = readRange(randomAccessFile, pdfImage.getOffset(), objects.get(pdfImage.getNumber()).getOffset());
                            }
                            pdfImage.setOffset(options.offset);
                            fileOutputStream.write(rawImg, 0, rawImg.length);

                            options.offset += rawImg.length;

                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();
                        }

                        writeXrefTable(fileOutputStream, options,pdfObjectRef, startPage, pageCount);


                    }catch(Exception ex){

                        AppUtils.addDebugLog(String.format("parsedSplit. Ex:%s pdfPath:%s", ex.getMessage(), pdfPath), true);
                        return 2;
                    }finally{
                        if(fileOutputStream != null){
                            try{
                                fileOutputStream.flush();
                                fileOutputStream.getFD().sync();
                            }catch(IOException e){
                                e.printStackTrace();
                            }

                            try{
                                fileOutputStream.close();
                            }catch(IOException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

                //copy to actual output dir
                for(PdfChunk pdfChunk_:pdfChunks){
                    String pdfChunk2Cpy = pdfChunk_.getOutputPath();
                    String tempFilePath = pdfChunk_.getTempPath();

                    File pdfChunkOutputFile = new File(pdfChunk2Cpy);
                    if(!pdfChunkOutputFile.exists()){
                        if(!pdfChunkOutputFile.createNewFile()){
                            return 7;
                        }
                    }

                    File tempFile = new File(tempFilePath);
                    if(AppUtils.copyFile2(tempFile, pdfChunkOutputFile)){
                        tempFile.delete();
                    }else{
                        return 7;
                    }
                }
            }else{
                return 10;
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
            return 11;
        }catch(Exception ex){
            return 9;
        }finally{
            if(randomAccessFile != null){
                try{
                    randomAccessFile.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    private static synchronized byte[] readRange(RandomAccessFile randomAccessFile, long offset_1, long offset_2){

        byte[] bytes;
        try{
            long fileLength = randomAccessFile.length();
            if(offset_1 < 0 || offset_2 < offset_1 || offset_2 > fileLength
                    || offset_2 - offset_1 > Integer.MAX_VALUE){
                return null;
            }
            randomAccessFile.seek(offset_1);
            int bytesToRead = (int) (offset_2 - offset_1);
            bytes = new byte[bytesToRead];

            int bytesRead;

            int totalBytesRead = 0;
            while(true){
                bytesRead = randomAccessFile.read(bytes, totalBytesRead, bytesToRead);
                if(bytesRead < 0){
                    break;
                }else{
                    bytesToRead -= bytesRead;
                    totalBytesRead += bytesRead;
                }

                if(bytesToRead <= 0){
                    break;
                }
            }
        }catch(Exception e){
            bytes = null;
        }

        return bytes;
    }
}
