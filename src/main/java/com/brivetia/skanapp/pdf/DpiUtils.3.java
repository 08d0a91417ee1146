package com.brivetia.skanapp.pdf;

import android.graphics.Bitmap;
import com.brivetia.skanapp.ColorModeType;
import com.brivetia.skanapp.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds exportPageImage, which rewrites one page's image object in a PDF and rebuilds the xref
 * table and trailer. All exports share one lock.
 */
public class DpiUtils {

    // фиксированный размер буфера для чтения блоков файла (например, 2 КБ)
    private static int bufferSize = 2048;

    public static final int NONE = 0;
    public static final int CODE_2 = 2;
    public static final int CODE_4 = 4;
    public static final int WORD_LEVEL = 3;
    public static final int MAX_OCR_CHARS = 18000;
    private static final Object fileLock = new Object();

    // Заменяет рисунок на странице pageNumber PDF-файла изображением bitmap и заново записывает xref-таблицу и trailer
    public static boolean exportPageImage(String filePath, int pageNumber, GPDFContents contents, Bitmap bitmap, StringBuilder errorMessage) {
        // The single static lock lets only one export run at a time in this process, since every
        // call writes its .x file into the same temp folder.
        synchronized (fileLock) {
            boolean flag = false;
            // opts.offset first holds read positions in the input and later the running write
            // position in the output.
            PdfRequestOptions opts = new PdfRequestOptions(0L);
            File input = new File(filePath);
            RandomAccessFile in = null;
            FileOutputStream out = null;


            if (input.exists()) {
                String name = input.getName();
                // The temp file is named after the input plus ".x", so two inputs with the same
                // name would share it without the lock.
                String tempPath = String.format("%s%s%s.x", MainActivity.getAppFolder("SkanApp/Temp"), File.separator, name);
                File output = new File(tempPath);

                try {
                    out = new FileOutputStream(output);
                    // проверяем, достаточно ли размера файла для читки последних 2 КБ
                    if (input.length() < bufferSize) {
                        errorMessage.append(MainActivity.getLocalizedString("error_file_not_found"));
                        flag = false;
                    } else {
                        opts.offset = input.length() - bufferSize;
                        List<XrefEntry> xrefEntries = new ArrayList<>();
                        flag = false;
                        in = new RandomAccessFile(input, "r");
                        try {

                            // 1. читаем последние 2 КБ
                            in.seek(opts.offset);
                            byte[] buffer = new byte[bufferSize];
                            int bytesRead = in.read(buffer, 0, bufferSize);

                            if (bytesRead < 0) {
                                errorMessage.append(String.format("%s %s%s %d.1", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                                flag = false;

                            } else {
                                String lastPart = new String(buffer);

                                // ищем "startxref", "%%EOF" в лимитах bufferSize
                                if (lastPart.contains("startxref") || lastPart.contains("%%EOF")) {

                                    // 2. Находим и читаем xref таблицу
                                    int start = lastPart.indexOf("startxref") + "startxref".length();
                                    while (!isDigit(lastPart.charAt(start))) {
                                        start++;
                                    }
                                    int end = lastPart.indexOf("%%EOF");
                                    while (!isDigit(lastPart.charAt(end))) {
                                        end--;
                                    }
                                    String offset = lastPart.substring(start, end + 1);
                                    opts.offset = Long.parseLong(offset);
                                    long currentXrefOffset = opts.offset;
                                    // startxref must point at the "xref" keyword. Seeking past it
                                    // leaves only the end of that line, which the empty-line loop
                                    // skips to reach the "first count" subsection header.
                                    in.seek(opts.offset + "xref".length());

                                    // читаем до первой ненулевой строки после "xref"
                                    String line;
                                    do {
                                        line = in.readLine();
                                    } while (line.isEmpty());

                                    String[] fr = line.split(" ");
                                    int number = Integer.parseInt(fr[0]);
                                    int until = Integer.parseInt(fr[1]);

                                    int info_object_number = -1;
                                    int root_object_number = -1;

                                    byte[] record = new byte[20];
                                    // The second header field is used as an exclusive end object
                                    // number. For a subsection starting at 0 that equals its entry
                                    // count, e.g. "0 12" reads objects 0..11.
                                    while (number < until) {
                                        // Each xref record is exactly 20 bytes: a 10-digit offset,
                                        // a space, a 5-digit generation, a space, n or f, and a
                                        // two-byte end of line. Splitting on single spaces gives
                                        // three fields, with the end of line left on the third.
                                        in.read(record, 0, record.length);
                                        String data = new String(record);
                                        String[] ln = data.split(" ");

                                        if (ln.length == 3) {
                                            // Integer.parseInt caps offsets at 2147483647. A
                                            // larger value throws and ends in the generic catch.
                                            long offset1 = Integer.parseInt(ln[0]);
                                            int offset2 = Integer.parseInt(ln[1]);
                                            // Разрешение записи или объекта (n или f)
                                            char flag_char = ln[2].charAt(0);

                                            if (flag_char == 'n') {
                                                // Only in-use ('n') entries are kept, and free ones,
                                                // including object 0, are dropped. The lookups below
                                                // take object k from list index k-1. That holds only
                                                // while no other entry is free and the table has one
                                                // subsection starting at 0.
                                                xrefEntries.add(new XrefEntry(1, number, offset2, offset1));
                                            }
                                        }
                                        number++;
                                    }
                                    String line1 = null;
                                    // In the trailer scan, /Size is ignored because a new one is
                                    // written. /Info and /Root are turned into list indices by
                                    // subtracting 1.
                                    while ((line1 = in.readLine()) != null) {

                                        if (line1.contains("startxref")) {
                                            break;
                                        }
                                        if (line1.contains("/Size")) {
                                            continue;
                                        }
                                        if (line1.contains("/Info")) {
                                            info_object_number = parseObjectNumber("/Info", line1) - 1;
                                            continue;
                                        }
                                        if (line1.contains("/Root")) {
                                            root_object_number = parseObjectNumber("/Root", line1) - 1;
                                        }
                                    }

                                    if (root_object_number >= 0) {
                                        // An object's text is taken from its offset to the offset
                                        // of the next-numbered object, so objects must sit in the
                                        // file in number order. A root that is the last object
                                        // makes get(root + 1) throw, which ends in the generic
                                        // catch.
                                        XrefEntry rootEntry = xrefEntries.get(root_object_number);
                                        XrefEntry nextRootEntry = xrefEntries.get(root_object_number + 1);

                                        // При помощи сделанной записи из 2 номеров объектных ссылок — предыдущей и последующей,
                                        // читаем из файла текст, находящийся между ними, где находятся нужные записи
                                        byte[] page_data = readRange(in, rootEntry.getOffset(), nextRootEntry.getOffset());
                                        String pages_reference = new String(page_data);
                                        int page_obj_number = parseObjectNumber("/Pages", pages_reference) - 1;
                                        XrefEntry pages_entry = xrefEntries.get(page_obj_number);
                                        XrefEntry next_pages_entry = xrefEntries.get(page_obj_number + 1);

                                        byte[] pages_data = readRange(in, pages_entry.getOffset(), next_pages_entry.getOffset());
                                        new PdfObjectRef(0, pages_entry.getNumber(), pages_entry.getGeneration(), pages_entry.getOffset());
                                        String pages_ref = new String(pages_data);
                                        // The text between the first '[' and the next ']' is split
                                        // on "R". Example: "[4 0 R]" yields the piece "4 0 ",
                                        // whose first token is the object number.
                                        String[] pages = pages_ref.subSequence(pages_ref.indexOf("[") + "[".length(), pages_ref.indexOf("]")).toString().split("R");

                                        if (pages.length < 1) {
                                            errorMessage.append(String.format("%s %s%s %d.4", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                                            flag = false;
                                        } else {
                                            int pageCount = 0;
                                            int xobject_number = -1;
                                            int gen_number = 0;
                                            int declaration_index = -1;
                                            long declaration_offset = -1;
                                            long stream_offset = -1;
                                            for (int i = 0; i < pages.length; i++) {
                                                String item = pages[i];
                                                String[] ref = item.split(" ");
                                                if (ref.length < 2) continue;
                                                String pg = ref[0];

                                                int first_number = 0;
                                                // Skips non-digits, then takes the following digit
                                                // run. second_number starts one past first_number,
                                                // so the token must hold at least one digit.
                                                while (first_number < pg.length() && !isDigit(pg.charAt(first_number))) {
                                                    first_number++;
                                                }
                                                int second_number = first_number + 1;
                                                while (second_number < pg.length() && isDigit(pg.charAt(second_number))) {
                                                    second_number++;
                                                }

                                                int page_number = Integer.parseInt(pg.substring(first_number, second_number));

                                                // Page object k sits at index k-1, and its body ends
                                                // at the offset of the entry after it.
                                                XrefEntry pageEntry = xrefEntries.get(page_number - 1);
                                                XrefEntry nextPageEntry = xrefEntries.get(page_number);
                                                pageCount++;
                                                // pageNumber is 1-based and counts only the
                                                // references in this one array, in their order.
                                                if (pageCount == pageNumber) {
                                                    byte[] pageData = readRange(in, pageEntry.getOffset(), nextPageEntry.getOffset());
                                                    String actualPage = new String(pageData);
                                                    if (actualPage.contains("/XObject")) {
                                                        // Example: "/XObject << /Im1 7 0 R >>" gives " <<
                                                        // /Im1 7 0 ", whose last two tokens, 7 and 0, are
                                                        // the object and generation numbers. Only the first
                                                        // XObject reference on the page is replaced.
                                                        int xobject_number_start = actualPage.indexOf("/XObject") + "/XObject".length();
                                                        int xobject_number_end = xobject_number_start + 1;
                                                        while (actualPage.charAt(xobject_number_end) != "R".charAt(0)) {
                                                            xobject_number_end++;
                                                        }
                                                        String xobject_reference = actualPage.substring(xobject_number_start, xobject_number_end);
                                                        String[] xobject = xobject_reference.split(" ");
                                                        if (xobject.length < 2) {
                                                            errorMessage.append(String.format("%s %s%s %d.6", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                                                            // Early returns still pass through finally, which
                                                            // closes both streams. The partly written .x file
                                                            // stays behind and the input is untouched.
                                                            return false;
                                                        }
                                                        xobject_number = Integer.parseInt(xobject[xobject.length - 2]);
                                                        gen_number = Integer.parseInt(xobject[xobject.length - 1]);

                                                        // находим оффсет, откуда идёт ссылка на рисунок
                                                        int ind = 0;
                                                        // Searched by object number rather than by index,
                                                        // since the list skips free entries.
                                                        while (ind < xrefEntries.size()) {
                                                            XrefEntry ref_xobject = xrefEntries.get(ind);
                                                            if (ref_xobject.getNumber() == xobject_number) {
                                                                declaration_offset = ref_xobject.getOffset();
                                                                declaration_index = ind;
                                                                break;
                                                            }
                                                            ind++;
                                                        }
                                                        // находим следующую xref запись, после image
                                                        int id = 0;
                                                        // stream_offset becomes the smallest offset above
                                                        // the image declaration, which is the start of the
                                                        // object stored right after the image.
                                                        while (id < xrefEntries.size()) {
                                                            XrefEntry next_next = xrefEntries.get(id);
                                                            if (next_next.getOffset() > declaration_offset) {
                                                                if (stream_offset == -1) {
                                                                    stream_offset = next_next.getOffset();
                                                                } else {
                                                                    if (next_next.getOffset() < stream_offset) {
                                                                        stream_offset = next_next.getOffset();
                                                                    }
                                                                }

                                                            }
                                                            id++;
                                                        }
                                                        break;
                                                    } else {
                                                        errorMessage.append(String.format("%s %s%s %d.5", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));
                                                        return false;
                                                    }
                                                }
                                            }
                                            // When no object follows the image, its text runs up
                                            // to the old xref table.
                                            if (stream_offset == -1) stream_offset = currentXrefOffset;

                                            // начинаем запись в файл. Сначала переписываем файл с самого начала
                                            opts.offset = 0;
                                            in.seek(0);
                                            long bytesToRead = declaration_offset;

                                            while (bytesToRead > 0) {
                                                long currentChunk = Math.min(bufferSize, bytesToRead);
                                                int chunkToRead = (int) currentChunk;
                                                int totalRead = 0;

                                                // read may return fewer bytes than asked, so it
                                                // loops until the chunk is full. Reaching end of
                                                // file first reports an error.
                                                while (chunkToRead > 0) {
                                                    int readBytes = in.read(buffer, totalRead, chunkToRead);
                                                    if (readBytes < 0) break;
                                                    totalRead += readBytes;
                                                    chunkToRead -= readBytes;
                                                }

                                                if (chunkToRead <= 0) {
                                                    out.write(buffer, 0, (int) currentChunk);
                                                    opts.offset += currentChunk;
                                                    bytesToRead -= currentChunk;
                                                } else {
                                                    errorMessage.append(String.format("%s %s%s %d.7", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));
                                                    return false;
                                                }
                                            }


                                            // читаем декларацию объекта рисунка
                                            byte[] imageData = readRange(in, declaration_offset, stream_offset);
                                            String imageSection = new String(imageData);
                                            parseLongAfter("/Length", imageSection);
                                            extractValue("/Filter", imageSection);
                                            // Only the dictionary text before "stream" is passed
                                            // to parseDictionary, and the old stream data is not
                                            // copied.
                                            long streamDataOffset = findOffsetAfter("stream", imageSection);

                                            ByteCursor cursor = new ByteCursor(xobject_number - 1);
                                            // Парсим изображение
                                            PdfImage image = new PdfImage(cursor, gen_number, declaration_offset, "");

                                            // Парсим информацию об изображении: ширина, высота, фильтр, и т.д.
                                            if (image.parseDictionary(imageSection.substring(0, (int) streamDataOffset))) {
                                                // The replacement is always described as an 8-bit,
                                                // three-component RGB image with /DCTDecode,
                                                // whatever the old image used.
                                                image.setColorMode(ColorModeType.Color);

                                                image.setComponentCount(3);
                                                image.setBitsPerComponent(8);
                                                image.setFilter("/DCTDecode");
                                                image.setColorSpace("/DeviceRGB");

                                                int result = writeImageObject(out, opts, image, bitmap, errorMessage);
                                                // при ошибке writeImageObject сам дописывает сообщение
                                                if (result == 0) {
                                                    int data_size = xrefEntries.size();
                                                    if (declaration_index < data_size) {
                                                        List<XrefEntry> sorted_entries = new ArrayList<XrefEntry>();
                                                        // Copies list indices from xobject_number on, which
                                                        // under the number-minus-one indexing rule is every
                                                        // object numbered after the image. The image's own
                                                        // entry is not rewritten. The prefix up to
                                                        // declaration_offset is copied byte for byte, so the
                                                        // new image object starts where the old one did.
                                                        for (int id1 = xobject_number; id1 < xrefEntries.size(); id1++) {
                                                            sorted_entries.add(xrefEntries.get(id1));
                                                        }
                                                        // Sorting by offset writes the objects out in their
                                                        // original file order, so each copy range runs from
                                                        // one object's start to the next one's.
                                                        Collections.sort(sorted_entries, new Comparator<Object>() {
                                                            @Override
                                                            public int compare(Object o1, Object o2) {
                                                                return compareOffsets((XrefEntry) o1, (XrefEntry) o2);
                                                            }


                                                            public int compareOffsets(XrefEntry a, XrefEntry b) {
                                                                if (a.getOffset() < b.getOffset()) {
                                                                    return -1;
                                                                }
                                                                if (a.getOffset() > b.getOffset()) {
                                                                    return 1;
                                                                }
                                                                return 0;
                                                            }
                                                        });

                                                        for (int k = 0; k < sorted_entries.size(); k++)
                                                        {
                                                            XrefEntry mr = sorted_entries.get(k);
                                                            long startin = mr.getOffset();
                                                            long endin = currentXrefOffset;
                                                            // startin is taken before setOffset. The next entry
                                                            // still holds its old offset because entries are
                                                            // moved in ascending offset order. So each copy
                                                            // reads the object's original byte range [startin,
                                                            // endin), while the entry gets its new position in
                                                            // the output. Example: old offsets 900 and 1500 with
                                                            // output at 1200 write bytes 900..1499 at 1200, and
                                                            // the entry becomes 1200.
                                                            mr.setOffset(opts.offset);
                                                            if (k < sorted_entries.size() - 1) endin = sorted_entries.get(k + 1).getOffset();
                                                            byte[] data_ = readRange(in, startin, endin);

                                                            out.write(data_, 0, data_.length);

                                                            opts.offset += data_.length;

                                                        }
                                                    }

                                                    // /Size counts object 0 plus every kept entry.
                                                    // Example: 11 in-use entries give the header "0 12"
                                                    // and /Size 12.
                                                    int last_xref_entries = xrefEntries.size() + 1;
                                                    long last_startxref = opts.offset;
                                                    String xreff = "xref";
                                                    char ln = '\n';
                                                    String trailer_str = String.format("%s%s%d %d%s", xreff, ln, 0, last_xref_entries, "\r\n");
                                                    byte[] bytes = trailer_str.getBytes(StandardCharsets.US_ASCII);
                                                    out.write(bytes, 0, bytes.length);
                                                    opts.offset += bytes.length;
                                                    // This is the head of the free list: 20 bytes with
                                                    // offset 0 and generation 65535, as the PDF format
                                                    // uses for object 0.
                                                    trailer_str = String.format("%010d %05d f%s", 0, 65535, "\r\n");
                                                    bytes = trailer_str.getBytes(StandardCharsets.US_ASCII);
                                                    out.write(bytes, 0, bytes.length);
                                                    opts.offset += bytes.length;

                                                    // Entries are written in object-number order, so the
                                                    // nth line after the free entry describes object n.
                                                    Collections.sort(xrefEntries, new Comparator<Object>(){
                                                        @Override
                                                        public int compare(Object o1,Object o2) {
                                                            return compareNumbers((XrefEntry)o1, (XrefEntry)o2);
                                                        }
                                                        public int compareNumbers(XrefEntry o1,XrefEntry o2) {
                                                            if (o1.getNumber() < o2.getNumber()) {
                                                                return -1;
                                                            }
                                                            if (o1.getNumber() > o2.getNumber()) {
                                                                return 1;
                                                            }
                                                            return 0;
                                                        }
                                                    });

                                                    for (int k = 0; k < xrefEntries.size(); k++) {
                                                        XrefEntry mr = xrefEntries.get(k);
                                                        // Every line is 20 bytes (10 + 1 + 5 + 1 + 1 + 2),
                                                        // matching the fixed record size that readers seek
                                                        // by.
                                                        String last_xref_str = String.format("%010d %05d n%s", mr.getOffset(), mr.getGeneration(), "\r\n");
                                                        byte[] xrefBytes = last_xref_str.getBytes(StandardCharsets.US_ASCII);
                                                        out.write(xrefBytes, 0, xrefBytes.length);
                                                        opts.offset += xrefBytes.length;
                                                    }
                                                    // /Info and /Root keep their old object numbers and
                                                    // generations. A trailer without /Info leaves index
                                                    // -1, so get throws and the generic catch reports it
                                                    // before anything is replaced.
                                                    trailer_str = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", last_xref_entries, '\n', "/Info", xrefEntries.get(info_object_number).getReference(), '\n', "/Root", xrefEntries.get(root_object_number).getReference(), '\n', ">>", '\n');
                                                    bytes = trailer_str.getBytes(StandardCharsets.US_ASCII);
                                                    out.write(bytes, 0, bytes.length);
                                                    opts.offset += bytes.length;
                                                    // startxref holds last_startxref, the output
                                                    // position where "xref" was written.
                                                    trailer_str = String.format("%s%s%d%s%s", "startxref", '\n', last_startxref, '\n', "%%EOF");
                                                    bytes = trailer_str.getBytes(StandardCharsets.US_ASCII);
                                                    out.write(bytes, 0, bytes.length);
                                                    opts.offset += bytes.length;

                                                    // Both streams are closed here so the copy sees the
                                                    // complete file. The finally block closes them
                                                    // again.
                                                    out.flush();
                                                    flag = true;
                                                    try {
                                                        in.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        out.flush();
                                                        out.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // The rewritten file is copied next to the input as
                                                    // name.temp and renamed over the input, then the .x
                                                    // file in the temp folder is deleted.
                                                    String savePath = String.format("%s%s", filePath, ".temp");
                                                    File outTemp = new File(savePath);
                                                    if (copyFile(output, outTemp)) {
                                                        try {
                                                            outTemp.renameTo(input);
                                                            output.delete();
                                                        } catch (Exception ex) {
                                                            errorMessage.append(String.format("%s %s%s", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), ex.getMessage()));
                                                            flag = false;
                                                        }
                                                    }
                                                }
                                            } else {
                                                errorMessage.append(String.format("%s %s%s %d.8", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));
                                                flag = false;
                                            }
                                        }
                                    } else {
                                        errorMessage.append(String.format("%s %s%s %d.3", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));
                                        flag = false;
                                    }
                                } else {
                                    errorMessage.append(String.format("%s %s%s %d.2", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));
                                }
                            }

                        }
                        catch (Exception e) {
                            flag = false;
                            errorMessage.append(String.format("%s %s%s", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), e.getMessage()));
                        }
                    }

                } catch (Exception e) {
                    flag = false;
                    errorMessage.append(String.format("%s %s%s", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), e.getMessage()));

                } finally {
                    if (in != null) try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                errorMessage.append(MainActivity.getLocalizedString("error_file_not_found"));
                flag = false;
            }


            return flag;

        }
    }
}
