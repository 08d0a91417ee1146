package com.brivetia.skanapp.pdf;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Writes PDF objects one after another to a FileOutputStream and keeps opts.position equal to the
 * number of bytes written so far. Each object's offset is taken from that running count before its
 * bytes go out, so the xref table can point at it. Methods return NONE on success or one of the
 * CODE_ values.
 */
public class DpiUtils {

	public static final int CODE_2 = 2;
	
	public static final int WORD_LEVEL = 3;

	public static final int CODE_5 = 5;

	public static final int CODE_8 = 8;

	public static final int CODE_9 = 9;

	public static final int CODE_10 = 10;

	public static final int CODE_11 = 11;

	public static final int CODE_12 = 12;

	public static final int BASE_FLAGS = 0x1000;

  public static final int NONE = 0;

	/**
	 * Objects in the order they were added; rootIndex, infoIndex and fontIndex index into this
	 * list.
	 */
	private ArrayList<XrefEntry> objects;
	// index of root object
	private int rootIndex;
	// index of info dictionary
	private int infoIndex;
	// index of font subset object
	private int fontIndex;
  private ByteCursor context;
  private String creator;
  private String basePath;

	/**
	 * Writes, in order, the page, its resources, its content stream, the filter stream, the font
	 * descriptor and the font file, adding each to objects. A null filter stream ends the method
	 * early with NONE, so the later objects are not written. CODE_11 means the font file could not
	 * be read; CODE_5 and CODE_2 mean a failed write.
	 */
	private static int writeFontObjects(final FileOutputStream output, final PdfRequestOptions opts, ByteCursor cursor,
			final ArrayList<XrefEntry> objects, final String bp) {
		final PageObject page = new PageObject(cursor, 0, opts.position);
		objects.add(page);
		try {
			// Every byte written must also be added to opts.position, or every later offset and
			// the startxref value will be off.
			String pageStr = String.format("%s%s", page.getHeader(), '\n')
				+ page.getPageDictionary()
				+ String.format("%s%s", XrefEntry.getEndMarker(), '\n');
			byte[] bytes = pageStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			output.flush();
			output.getFD().sync();
			final ResourcesObject res = page.getResources();
			// The offset must be set before writing, while opts.position still points at this
			// object's first byte.
			res.setOffset(opts.position);
			String resStr = String.format("%s%s", res.getHeader(), '\n') + res.getResourcesDictionary() + String.format("%s%s", XrefEntry.getEndMarker(), '\n');
			byte[] bytesRes = resStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesRes, 0, bytesRes.length);
			opts.position += bytesRes.length;
			output.flush();
			output.getFD().sync();
			objects.add(res);
			final ContentStreamObject cont = page.getContentStream();
			cont.setOffset(opts.position);
			String str = String.format("%s%s", cont.getHeader(), '\n');
			final String text = cont.getContent();
			// /Length counts only the text. The line end after "stream" and the "\r\n" before
			// "endstream" are outside the stream data.
			String contStr = str
				+ "<<"
				+ String.format(" %s %d%s", "/Length", text.length(), '\n')
				+ String.format("%s%s", ">>", '\n')
				+ String.format("%s%s", "stream", "\r\n")
				+ text
				+ String.format("%s%s%s", "\r\n", "endstream", '\n')
				+ String.format("%s%s", XrefEntry.getEndMarker(), '\n');
			byte[] bytesCont = contStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesCont, 0, bytesCont.length);
			opts.position += bytesCont.length;
			output.flush();
			output.getFD().sync();
			objects.add(cont);

			FilterStreamObject filter = res.getFilterStream();
			filter.setOffset(opts.position);
	    String filterStr;
	    StringBuilder stringBuilder = new StringBuilder();
			byte[] fontData = filter.getStreamData();
			// No stream data: return NONE without writing the filter, descriptor or font objects.
			if (fontData == null)
				return NONE;
			filterStr = stringBuilder.append(String.format("%s%s", filter.getHeader(), '\n')).append("<<")
				.append(String.format("%s %s%s", "/Filter", filter.getFilterName(), '\n'))
				.append(String.format(" %s %d%s", "/Length",fontData.length, '\n'))
				.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", "stream", "\r\n"))
				.toString();
			byte[] bytesFilter = filterStr.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesFilter, 0, bytesFilter.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.position += bytesFilter.length;
			try {
				output.write(fontData, 0, fontData.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.position += fontData.length;
			String strend = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', XrefEntry.getEndMarker(), '\n');
			byte[] bytesend = strend.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesend, 0, bytesend.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_2;
			}
			// Flush or sync failures here are only printed. The bytes were already handed to the
			// stream, so position still advances.
			try {
				output.flush();
				output.getFD().sync();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			opts.position += bytesend.length;
			objects.add(filter);
			
			final FontDescriptorObject fontDesc = res.getFontDescriptor();
			fontDesc.setOffset(opts.position);
	    String fontDescStr = String.format("%s%s", fontDesc.getHeader(), '\n') + fontDesc.getDescriptorDictionary() + String.format("%s%s", XrefEntry.getEndMarker(), '\n');
			byte[] bytesFontDesc = fontDescStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesFontDesc, 0, bytesFontDesc.length);
			opts.position += bytesFontDesc.length;
			output.flush();
			output.getFD().sync();
			objects.add(fontDesc);
			final FontFileObject font = fontDesc.getFontFile();
			font.setOffset(opts.position);
	    StringBuilder stringBuilder1 = new StringBuilder();
	    StringBuilder stringBuilder2 = new StringBuilder();
			// Reads the TrueType file from the "tessdata" folder under bp; a null result aborts
			// with CODE_11.
			byte[] fontContents = readFileBytes(bp + "tessdata" + File.separator + "pdf.ttf", stringBuilder2);
			if (fontContents == null)
				return CODE_11;
			// The font bytes are written unfiltered, so /Length and /Length1 are both the raw file
			// size.
			String fontStr = stringBuilder1.append(String.format("%s%s", font.getHeader(), '\n'))
				.append(String.format("%s%s", "<<", '\n'))
				.append(String.format("%s %d%s", "/Length", fontContents.length, '\n'))
				.append(String.format("%s %d%s", "/Length1", fontContents.length, '\n'))
				.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", "stream", "\r\n"))
				.toString();
			byte[] bytesFont = fontStr.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesFont, 0, bytesFont.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.position += bytesFont.length;
			try {
				output.write(fontContents, 0, fontContents.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.position += fontContents.length;

			output.flush();
			output.getFD().sync();

			final String strendfont = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', XrefEntry.getEndMarker(), '\n');
			final byte[] bytesendfont = strendfont.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesendfont, 0, bytesendfont.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_2;
			}
			try {
				output.flush();
				output.getFD().sync();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			opts.position += bytesendfont.length;
			objects.add(font);
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	/**
	 * Same sequence as writeFontObjects, but it uses the instance context and basePath. Only the
	 * page is added to objects, and fontIndex records its position so writeXrefAndTrailer can list
	 * that page and its descendants.
	 */
	private int writePageTree(final FileOutputStream output, final PdfRequestOptions opts) {
		final PageObject page = new PageObject(context, 0, opts.position);
		objects.add(page);
		fontIndex = objects.size() - 1;
		try {
			String pageStr = String.format("%s%s", page.getHeader(), '\n')
				+ page.getPageDictionary()
				+ String.format("%s%s", XrefEntry.getEndMarker(), '\n');
			byte[] bytesPage;
			bytesPage = pageStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesPage, 0, bytesPage.length);
			opts.position += bytesPage.length;
			output.flush();
			output.getFD().sync();
			final ResourcesObject res = page.getResources();
			res.setOffset(opts.position);
			final String resStr = String.format("%s%s", res.getHeader(), '\n')
				+ res.getResourcesDictionary()
				+ String.format("%s%s", XrefEntry.getEndMarker(), '\n');
			byte[] bytesRes = resStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesRes, 0, bytesRes.length);
			opts.position += bytesRes.length;
			output.flush();
			output.getFD().sync();
			final ContentStreamObject cont = page.getContentStream();
			cont.setOffset(opts.position);
			String contentStr = String.format("%s%s", cont.getHeader(), '\n');
			final String text = cont.getContent();
			contentStr += "<<"
				+ String.format(" %s %d%s", "/Length", text.length(), '\n')
				+ String.format("%s%s", ">>", '\n')
				+ String.format("%s%s", "stream", "\r\n")
				+ text
				+ String.format("%s%s%s", "\r\n", "endstream", '\n')
				+ String.format("%s%s", XrefEntry.getEndMarker(), '\n');
			byte[] bytescontentStr = contentStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytescontentStr, 0, bytescontentStr.length);
			opts.position += bytescontentStr.length;
			output.flush();
			output.getFD().sync();
			final FilterStreamObject filter = res.getFilterStream();
			filter.setOffset(opts.position);
	    StringBuilder stringBuilder = new StringBuilder();
			byte[] fontData = filter.getStreamData();
			// No stream data: stop with NONE before the filter, descriptor and font objects.
			if (fontData == null)
				return NONE;
			String filterStr = stringBuilder.append(String.format("%s%s", filter.getHeader(), '\n')).append("<<")
				.append(String.format("%s %s%s", "/Filter", filter.getFilterName(), '\n'))
				.append(String.format(" %s %d%s", "/Length", fontData.length, '\n'))
				.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", "stream", "\r\n"))
				.toString();
			byte[] bytesFilter = filterStr.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesFilter, 0, bytesFilter.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.position += bytesFilter.length;
			try {
				output.write(fontData, 0, fontData.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.position += fontData.length;
			String strend = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', XrefEntry.getEndMarker(), '\n');
			byte[] bytesend = strend.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesend, 0, bytesend.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_2;
			}
			try {
				output.flush();
				output.getFD().sync();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			opts.position += bytesend.length;
			final FontDescriptorObject fontDesc = res.getFontDescriptor();
			fontDesc.setOffset(opts.position);
			String fontDescStr = String.format("%s%s", fontDesc.getHeader(), '\n')
				+ fontDesc.getDescriptorDictionary()
				+ String.format("%s%s", XrefEntry.getEndMarker(), '\n');
			byte[] bytesFontDesc = fontDescStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytesFontDesc, 0, bytesFontDesc.length);
			opts.position += bytesFontDesc.length;
			output.flush();
			output.getFD().sync();
			final FontFileObject font = fontDesc.getFontFile();
			font.setOffset(opts.position);
	    StringBuilder stringBuilder1 = new StringBuilder();
	    StringBuilder stringBuilder2 = new StringBuilder();
			byte[] fontContents = readFileBytes(basePath + "tessdata" + File.separator + "pdf.ttf", stringBuilder2);
			if (fontContents == null)
				return CODE_11;
			String fontStr = stringBuilder1.append(String.format("%s%s", font.getHeader(), '\n'))
				.append(String.format("%s%s", "<<", '\n'))
				.append(String.format("%s %d%s", "/Length", fontContents.length, '\n'))
				.append(String.format("%s %d%s", "/Length1", fontContents.length, '\n'))
				.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", "stream", "\r\n"))
				.toString();
			byte[] bytesFont = fontStr.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesFont, 0, bytesFont.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.position += bytesFont.length;
			try {
				output.write(fontContents, 0, fontContents.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_5;
			}
			opts.position += fontContents.length;
			output.flush();
			output.getFD().sync();
			String strendfont = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', XrefEntry.getEndMarker(), '\n');
			byte[] bytesendfont = strendfont.getBytes(StandardCharsets.US_ASCII);
			try {
				output.write(bytesendfont, 0, bytesendfont.length);
			} catch (IOException ex) {
				ex.printStackTrace();
				return CODE_2;
			}
			try {
				output.flush();
				output.getFD().sync();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			opts.position += bytesendfont.length;
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	/**
	 * Writes the info dictionary piece by piece, because the Creator, Producer and Keywords values
	 * are written as raw bytes between parentheses instead of being encoded from a string.
	 */
	private int writeInfoDictionary(final FileOutputStream output, final PdfRequestOptions opts) {
		final InfoDictionaryObject info = new InfoDictionaryObject(context, 0, opts.position);
		// A null or empty creator leaves the object's own default in place.
		if (creator != null && !creator.isEmpty()) {
			info.setCreator(creator);
		}
		objects.add(info);
		infoIndex = objects.size() - 1;
		try {
			StringBuilder sb = new StringBuilder();
			// The offset was fixed at construction from opts.position, so it points at the leading
			// newline, before the header.
			sb.append(String.format("%s%s%s", '\n', info.getHeader(), '\n'))
				.append("<<")
				.append(String.format(" %s (", "/Creator"));
			byte[] bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			byte[] bytecreator = info.getCreatorBytes();
			output.write(bytecreator, 0, bytecreator.length);
			opts.position += bytecreator.length;
			sb = new StringBuilder();
			sb.append(String.format(")%s", '\n'));
			bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			sb = new StringBuilder();
			sb.append(String.format("%s %s%s", "/CreationDate", info.getCreationDate(), '\n'))
				.append(String.format(" %s (", "/Producer"));
			bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			final byte[] byteProducer = info.getCreatorBytes();
			output.write(byteProducer, 0, byteProducer.length);
			opts.position += byteProducer.length;
			sb = new StringBuilder();
			sb.append(String.format(")%s", '\n'));
			bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			sb = new StringBuilder();
			// /Keywords is written only when present; sb is reset so the closing ">>" starts fresh
			// either way.
			if (info.hasKeywords()) {
				sb.append(String.format("%s (", "/Keywords"));
				bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
				output.write(bytes, 0, bytes.length);
				opts.position += bytes.length;
				final byte[] bytesKeywords = info.getKeywordsBytes();
				output.write(bytesKeywords, 0, bytesKeywords.length);
				opts.position += bytesKeywords.length;
				sb = new StringBuilder();
				sb.append(String.format(")%s", '\n'));
				bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
				output.write(bytes, 0, bytes.length);
				opts.position += bytes.length;
				sb = new StringBuilder();
			}
			sb.append(String.format("%s%s", ">>", '\n'))
				.append(String.format("%s%s", XrefEntry.getEndMarker(), '\n'));
			bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			output.flush();
			output.getFD().sync();
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	/**
	 * Counts this node plus, for each type-2 child, PdfObject.getObjectCount() entries, recursing
	 * into type-3 children. Any other type counts as 0.
	 */
	private int countPages(final PdfObjectRef ref) {
		if (ref.getType() != 3)
			return NONE;
		int n = 1;
		for (int j = 0, pages = ref.getChildCount(); j < pages; ++j) {
			final XrefEntry entry = ref.getChild(j);
			if (entry.getType() == 2) {
				n += PdfObject.getObjectCount();
				continue;
			}
			if (entry.getType() != 3)
				continue;
			n += countPages((PdfObjectRef) entry);
		}
		return n;
	}

	/**
	 * Counts the entry and all its descendants, e.g. a node with two childless children gives 3.
	 */
	private int countObjects(final XrefEntry entry) {
		int n = 1;
		for (int j = 0, kids = entry.getChildCount(); j < kids; ++j) {
			n += countObjects(entry.getChild(j));
		}
		return n;
	}

	/**
	 * Writes one xref line for the entry, then its children depth-first, matching the countObjects
	 * total. Failures in child calls are not passed up.
	 */
	private static int writeXrefEntry(final FileOutputStream output, final PdfRequestOptions opts, final XrefEntry entry) {
		try {
			// Fixed width: 10-digit offset, space, 5-digit generation, space, 'n', CRLF = 20
			// bytes. For example, offset 1234 and generation 0 give "0000001234 00000 n\r\n".
			String entryStr = String.format("%010d %05d n%s", entry.getOffset(), entry.getGeneration(), "\r\n");
			byte[] bytes = entryStr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			for (int j = 0, size = entry.getChildCount(); j < size; ++j) {
				writeXrefEntry(output, opts, entry.getChild(j));
			}
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	/**
	 * Writes this type-3 node and then recurses into its children. It returns at the first child
	 * that is not type 3, so later siblings are skipped.
	 */
	private static int writeXrefTreeEntries(final FileOutputStream output, final PdfRequestOptions opts, final PdfObjectRef ref) {
		if (ref.getType() != 3)
			return NONE;
		try {
			String ststr = String.format("%010d %05d n%s", ref.getOffset(), ref.getGeneration(), "\r\n");
			byte[] bytes = ststr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			for (int j = 0, size = ref.getChildCount(); j < size; ++j) {
				final XrefEntry entry = ref.getChild(j);
				if (entry.getType() != 3)
					return NONE;
				writeXrefTreeEntries(output, opts, (PdfObjectRef) entry);
			}
			return NONE;
		} catch (IOException ex) {
			return CODE_2;
		}
	}

	/**
	 * For each type-2 child in [j, j + size), writes four lines: the kid itself, then its first,
	 * second and third objects, in that order.
	 */
	private static int writeXrefLeafEntries(final FileOutputStream output, final PdfRequestOptions opts, final PdfObjectRef ref, final int j, final int size) {
		byte[] bytes;
		for (int i = j; i < j + size; ++i) {
			try {
				final XrefEntry entry = ref.getChild(i);
				if (entry.getType() == 2) {
					final PdfObject kid = (PdfObject) entry;
					String kidstr = String.format("%010d %05d n%s", kid.getOffset(), kid.getGeneration(), "\r\n");
					bytes = kidstr.getBytes(StandardCharsets.US_ASCII);
					output.write(bytes, 0, bytes.length);
					opts.position += bytes.length;
					byte[] kidflatstr = String.format("%010d %05d n%s", kid.getFirstObject().getOffset(), kid.getFirstObject().getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
					output.write(kidflatstr, 0, kidflatstr.length);
					opts.position += kidflatstr.length;
					byte[] kidfontstr = String.format("%010d %05d n%s", kid.getSecondObject().getOffset(), kid.getSecondObject().getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
					output.write(kidfontstr, 0, kidfontstr.length);
					opts.position += kidfontstr.length;
					byte[] kidtxtstr = String.format("%010d %05d n%s", kid.getThirdObject().getOffset(), kid.getThirdObject().getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
					output.write(kidtxtstr, 0, kidtxtstr.length);
					opts.position += kidtxtstr.length;
				} else if (entry.getType() == 3) {
					final PdfObjectRef pages = (PdfObjectRef) entry;
					// The nested node is walked with the same j and size as the caller.
					writeXrefLeafEntries(output, opts, pages, j, size);
				}
			} catch (IOException ex) {
				return CODE_2;
			}
		}
		return NONE;
	}

	/**
	 * Writes the xref table, trailer, startxref and %%EOF. The line order must follow object
	 * numbering: free entry 0, info, the font tree when fontIndex is not -1, root, page tree
	 * nodes, then leaf objects.
	 */
	private int writeXrefAndTrailer(final FileOutputStream output, final PdfRequestOptions opts, final PdfObjectRef pages) {
		byte[] bytes;
		try {
			// Captured before "xref" is written, because startxref must hold the byte offset of
			// the "xref" keyword.
			final long xref = opts.position;
			PageObject font = null;
			// The +3 covers the free entry, info and root, which are written outside the tree
			// walks.
			int size = countPages(pages) + 3;
			if (fontIndex != -1) {
				font = (PageObject) objects.get(fontIndex);
				size += countObjects(font);
			}
			// One subsection starting at object 0 with size entries; the same size goes into the
			// trailer's /Size.
			String str = String.format("%s%s%d %d%s", "xref", '\n', 0, size, "\r\n");
			bytes = str.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			// Entry 0 is the free-list head: offset 0, generation 65535, type 'f'.
			String xrefstr = String.format("%010d %05d f%s", 0, 65535, "\r\n");
			bytes = xrefstr.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			final XrefEntry info = objects.get(infoIndex);
			byte[] entryinfostr = String.format("%010d %05d n%s", info.getOffset(), info.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
			output.write(entryinfostr, 0, entryinfostr.length);
			opts.position += entryinfostr.length;
			if (font != null) {
				writeXrefEntry(output, opts, font);
			}
			final XrefEntry root = objects.get(rootIndex);
			byte[] entryrootstr = String.format("%010d %05d n%s", root.getOffset(), root.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
			output.write(entryrootstr, 0, entryrootstr.length);
			opts.position += entryrootstr.length;
			writeXrefTreeEntries(output, opts, pages);
			writeXrefLeafEntries(output, opts, pages, 0, pages.getChildCount());
			// /Info and /Root use the references of the same objects whose xref lines were written
			// above.
			String s = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", size, '\n', "/Info", objects.get(infoIndex).getReference(), '\n', "/Root", objects.get(rootIndex).getReference(), '\n', ">>", '\n');
			bytes = s.getBytes(StandardCharsets.US_ASCII);
			output.write(bytes, 0, bytes.length);
			opts.position += bytes.length;
			// "%%EOF" is passed as an argument, not as part of the format pattern, so both percent
			// signs are written literally.
			final byte[] eofstr = String.format("%s%s%d%s%s", "startxref", '\n', xref, '\n', "%%EOF").getBytes(StandardCharsets.US_ASCII);
			output.write(eofstr, 0, eofstr.length);
			opts.position += eofstr.length;
			output.flush();
			output.getFD().sync();
		} catch (IOException ex) {
			ex.printStackTrace();
			return CODE_2;
		}
		return NONE;
	}
}
