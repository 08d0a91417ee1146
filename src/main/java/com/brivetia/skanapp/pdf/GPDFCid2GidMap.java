/*
 * Produces the compressed body of the map stream: getStreamData builds the raw table and
 * Flate-compresses it, and getFilterName names the matching decoder.
 */
package com.brivetia.skanapp.pdf;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * CIDToGIDMap stream (type 14) of the glyph-less OCR font: every CID maps to glyph 1.
 */
public class GPDFCid2GidMap extends GPDFObject {

    public GPDFCid2GidMap(IntRef iRef, int genNumber, long offset) {
        super(14, ++(iRef.Value), genNumber, offset);
    }

    public byte[] getStreamData() {
        // Two big-endian bytes per CID for all 65536 CIDs; setting each odd, low byte to 1 makes
        // every entry 0x0001.
        byte[] map = new byte[65536 * 2];
        for (int i = 1; i < map.length; i += 2) {
            map[i] = 1;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(map);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // One deflate call fills at most 4096 bytes, so the loop runs until all output is written.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    public String getFilterName() {
        return "/FlateDecode";
    }
}
