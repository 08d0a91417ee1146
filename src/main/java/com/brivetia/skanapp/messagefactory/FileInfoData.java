/*
 * Holds facts about an image file, such as length, pixel size, resolution, page count, type,
 * keywords, delete flag and date, and fromBytes fills them from a run of typed fields. Each field
 * is an 8-byte header of two 32-bit values, type then length, followed by its payload. Values of
 * known size are read only when the length matches. Other payloads are skipped by their length so
 * the walk stays aligned.
 */
package com.brivetia.skanapp.messagefactory;

import android.graphics.PixelFormat;
import android.graphics.Point;

public class FileInfoData implements IFileInfoData {

	private long _fileLength = 0;
	/**
	 * Width and height are stored as x and y of one Point. getImageSize returns that same Point,
	 * so a caller's changes to it show in this object.
	 */
	private Point _imageSize = new Point(0, 0);
	private Point _resolution = new Point(0, 0);
	private int _pageCount = 0;
	private String _imageType = "";
	private PixelFormat _pixelFormat;
	private boolean _isDeleted;
	private long _fileYyyyMmDdHhMmSs;
	private int _imageId;
	private String _keywords;

	public FileInfoData() {
		_imageType = "";
		_pixelFormat = PixelFormat();
		_isDeleted = false;
		_fileYyyyMmDdHhMmSs = 0;
		_imageId = 0;
		_keywords = "";
	}

	@Override
	public long getFileLength() {
		return _fileLength;
	}

	@Override
	public PixelFormat PixelFormat() {
		return _pixelFormat;
	}

	@Override
	public Point getImageSize() {
		return _imageSize;
	}

	@Override
	public int getPageCount() {
		return _pageCount;
	}

	@Override
	public String getImageType() {
		return _imageType;
	}

	@Override
	public String getKeywords() {
		return _keywords;
	}

	@Override
	public Point getResolution() {
		return _resolution;
	}

	@Override
	public boolean isDeleted() {
		return _isDeleted;
	}

	@Override
	public byte[] ToBytes() {
		return new byte[0];
	}

	@Override
	public boolean fromBytes(byte[] input) {
		int[] nPos = new int[] { 0 };
		int nByteLength = input.length;
		// The loop runs only while a full field header still fits. Trailing bytes shorter than a
		// header are ignored, and the method still returns true.
		while (nPos[0] + MessageFactory.FieldOverhead() <= nByteLength) {

			// Both header values are read with GetField32, which advances nPos, so nPos ends at
			// the start of the payload.
			int nTypeInt32 = MessageFactory.GetField32(input, nPos);
			int nFieldLength = MessageFactory.GetField32(input, nPos);
			FieldType nType = MessageFactory.GetFieldType(nTypeInt32);

			// A negative length, or one larger than the bytes left after the header, stops parsing
			// with false; fields read before it stay set.
			if (nFieldLength < 0 || nFieldLength > nByteLength - nPos[0]) {
				// if data is too small
				return false;
			}
			
			// An empty field carries no payload and is passed over without reaching the switch.
			if (nFieldLength == 0) {
				nPos[0] += nFieldLength;
				continue;
			}
			
			// switch on the type
			switch (nType) {
			case FileLength:
				if (nFieldLength == 8)
					_fileLength = MessageFactory.GetField64(input, nPos);
				else
					nPos[0] += nFieldLength;
				break;

			case Width:
				if (nFieldLength == 4)
					_imageSize.x = MessageFactory.GetField32(input, nPos);
				else
					nPos[0] += nFieldLength;
				break;

			case Height:
				if (nFieldLength == 4)
					_imageSize.y = MessageFactory.GetField32(input, nPos);
				else
					nPos[0] += nFieldLength;
				break;
				
			case IsDeleted:
				// Any positive stored value counts as deleted.
				if (nFieldLength == 4)
					_isDeleted = MessageFactory.GetField32(input, nPos) > 0;
				else
					nPos[0] += nFieldLength;
				break;
				
			case PageCount:
				_pageCount = MessageFactory.GetField32(input, nPos);
				break;
				
			case ImageType:
				_imageType = MessageFactory.GetFieldString(input, nFieldLength, nPos);
				break;
				
			case Keywords:
				_keywords = MessageFactory.GetFieldString(input, nFieldLength, nPos);
				break;
				
			case PixelFormat:
				if (nFieldLength == 4) {
					MessageFactory.GetField32(input, nPos);
				} else
					nPos[0] += nFieldLength;
				break;
				
			case ResolutionX:
				if (nFieldLength == 4) {
					_resolution.x = MessageFactory.GetField32(input, nPos);
				} else
					nPos[0] += nFieldLength;
				break;
				
			case ResolutionY:
				if (nFieldLength == 4) {
					_resolution.y = MessageFactory.GetField32(input, nPos);
				} else
					nPos[0] += nFieldLength;
				break;
				
			case FileDate:
				if (nFieldLength == 8) {
					_fileYyyyMmDdHhMmSs = MessageFactory.GetField64(input, nPos);
				} else
					nPos[0] += nFieldLength;
				break;
				
			case ImageId:
				if (nFieldLength == 4) {
					_imageId = MessageFactory.GetField32(input, nPos);
				} else
					nPos[0] += nFieldLength;
				break;
				
			default:
				nPos[0] += nFieldLength;
				break;
			}
		}
		
		return true;
	}

	@Override
	public long getImageDateTime() {
		return 0;
	}

	@Override
	public int getImageId() {
		return 0;
	}
}
