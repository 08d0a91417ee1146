/*
 * Models a category definition and converts it to and from a tagged binary field list built with
 * MessageFactory. toBytes sizes one buffer up front, writes the fixed integer and flag fields, and
 * then writes each non-empty string as its own field. fromBytes walks such a buffer field by field
 * and stores each value by field type. Part of the state lives in CategoryBase, whose protected
 * built-in type, built-in code and translation flag fromBytes sets directly.
 */
package com.brivetia.skanapp.messagefactory;

import java.nio.charset.Charset;

public class Category extends CategoryBase implements ICategory {
  /**
   * Holds the enum values as one CRLF-separated string; it starts empty so getValues and toBytes
   * can call isEmpty without a null check.
   */
  private String _typeValues = "";
  private int _typeId;
  private CategoryType _categoryType;
  /**
   * Stays null for types without a default case; getDefaultValue retries initDefault on each call
   * while it is null.
   */
  private String _defaultValue;
  /**
   * Caller-owned holders: neither tag is written by toBytes or read by fromBytes, and copyTo
   * carries only _tag.
   */
  private Object _tag;
  private Object _tag1;

  public Category() {
      _categoryType = CategoryType.Unknown;
      initDefault();
  }

  public Category(int id, CategoryType categoryType, String typeCode, PrivacyType privacyType, CategoryBuiltInType builtInType)
          {
    super(id, typeCode, privacyType, builtInType);

    _categoryType = categoryType;

          	initDefault();
  }

		  /**
		   * Only Counter ("0"), Number and Currency ("0.00") set a value. For any other type the
		   * field is left as it was, so a default set for an earlier type survives a change to a
		   * type with no case.
		   */
		  private void initDefault() {
    switch (_categoryType)
    {
      case Counter:
        _defaultValue = "0";
        break;
      case Number:
      case Currency:
        _defaultValue = "0.00";
        break;
    }
  }

  public String getDefaultValue()  {

			// Lazy filling covers objects whose type came from setTypeId or fromBytes, which
			// change the type without calling initDefault; for a type with no case the result is
			// still null.
			if (_defaultValue == null)
    {
      initDefault();
    }
    return _defaultValue;
  }

  public void setDefaultValue(String value) {
		_defaultValue = value;
  }

  public CategoryType getCategoryType() {
	  return _categoryType;

  }
  public void setCategoryType(CategoryType value) {
      _categoryType = value;

      initDefault();
  }

  public int getTypeId() {
	  return _typeId;
  }
  /**
   * The category type is always recomputed from the id here, but the default value is not
   * refreshed.
   */
  public void setTypeId(int value) {
		_typeId = value;
		_categoryType = CategoryType.forValue(value);
  }

  public String getTypeValues() {
		
			return _typeValues;
  }
  public void setTypeValues(String value) {
		_typeValues = value;
  }

  public String[] getValues() {
			// An empty string gives null, not a one-element array. Only CRLF splits, so "A\r\nB"
			// gives {"A","B"} while "A\nB" stays one value; String.split drops trailing empty
			// values.
			if (_typeValues.isEmpty() == true)
    {
      return null;
    }

    return _typeValues.split("\r\n");
  }

  public Object getTag() {
	  return _tag;

  }
  public void setTag(Object value) {
		_tag = value;
  }
  public Object getTag1() {
	  return _tag1;

  }
  public void setTag1(Object value) {
		_tag1 = value;
  }

  /**
   * Category type is set before type id; when dest is a Category, its setTypeId recomputes the
   * type from the id, so the id decides. Default value, locale, sort order, built-in type and
   * code, translation flag, visible group name and _tag1 are not copied.
   */
  public void copyTo(ICategory dest)
  {
		dest.setId(getId());
		dest.setName(getName());
		dest.setMemo(getMemo());
		dest.setPrivacyType(getPrivacyType());

		dest.setVisibleToGroupId(getVisibleToGroupId());
			dest.setCategoryType(getCategoryType());
			dest.setTypeId(getTypeId());
			dest.setTypeValues(getTypeValues());
			dest.setTypeCode(getTypeCode());
			dest.setTypeDescCode(getTypeDescCode());
		dest.setTag(getTag());
  }


  /**
   * Only Enum categories produce XML. Here the values are split on CRLF or on the platform line
   * separator. For example, "A\nB" with "\n" gives
   * "<words><w>A</w><w>B</w></words>".
   */
  public String toXmlWords()
  {
	if (this.getCategoryType() != CategoryType.Enum){
		return "";
	}
	
	// An empty value string still yields one empty word, giving "<words><w></w></words>".
	String[] words = _typeValues.split("\r\n|" + System.getProperty("line.separator"));
    StringBuilder xml = new StringBuilder();
	xml.append("<words>");
    
    for (int i = 0; i < words.length; i++){
    	xml.append("<w>"+words[i]+"</w>");
    }
    
	xml.append("</words>");   
    
    return xml.toString();
  }

  public byte [] toBytes()
  {
    // Java's "Unicode" charset is UTF-16, whose encoder prefixes a byte-order mark; each string
    // passes through RemoveUnicodeBOM before it is sized or written.
    Charset unicode = Charset.forName("Unicode");

	// An empty string becomes null, so no field is written for it and a decoder keeps its own
	// value.
	byte [] sourceBytes = getName().isEmpty() ? null : MessageFactory.RemoveUnicodeBOM(getName().getBytes(unicode));
	byte [] memoBytes = getMemo().isEmpty() ? null : MessageFactory.RemoveUnicodeBOM(getMemo().getBytes(unicode));

	byte [] typeValuesBytes = getTypeValues().isEmpty() ? null : MessageFactory.RemoveUnicodeBOM(	getTypeValues().getBytes(unicode));
	// the built-in type code is not set by default
	byte [] builtinTypeBytes = getBuiltInTypeCode() == null || getBuiltInTypeCode().isEmpty() ? null : MessageFactory.RemoveUnicodeBOM(	getBuiltInTypeCode().getBytes(unicode));
	byte [] typeCodeBytes = getTypeCode().isEmpty() ? null :MessageFactory.RemoveUnicodeBOM(getTypeCode().getBytes(unicode));

	byte [] typeDescCodeBytes = getTypeDescCode().isEmpty() ? null : MessageFactory.RemoveUnicodeBOM(getTypeDescCode().getBytes(unicode));

    byte [] visibleGroupName;

			visibleGroupName = getVisibleToGroupName().isEmpty() ? null : MessageFactory.RemoveUnicodeBOM(getVisibleToGroupName().getBytes(unicode));

    // Each fixed field costs FieldOverhead() plus its payload, and each present string costs
    // FieldOverhead() plus its byte length. A field added to the writes below must also be counted
    // here, or the Add calls run past the array.
    byte [] buffer = new byte[
                      // fields without a string value
                      MessageFactory.FieldOverhead() + 4 + 4 +
                      MessageFactory.FieldOverhead() + 4 +
                      MessageFactory.FieldOverhead() + 4 +
                      MessageFactory.FieldOverhead() + 4 +
                      MessageFactory.FieldOverhead() + 4 +
                      MessageFactory.FieldOverhead() + 4 +
                      MessageFactory.FieldOverhead() + 4 +
                      MessageFactory.FieldOverhead() +

                      // fields with a string value
                      (sourceBytes == null ? 0 : sourceBytes.length + MessageFactory.FieldOverhead()) +
                      (memoBytes == null ? 0 : memoBytes.length + MessageFactory.FieldOverhead()) +
                      (typeValuesBytes == null ? 0 : typeValuesBytes.length + MessageFactory.FieldOverhead()) +
                      (builtinTypeBytes == null ? 0 : builtinTypeBytes.length + MessageFactory.FieldOverhead()) +
                      (typeCodeBytes == null ? 0 : typeCodeBytes.length + MessageFactory.FieldOverhead()) +
                      (typeDescCodeBytes == null ? 0 : typeDescCodeBytes.length + MessageFactory.FieldOverhead()) +
                      (visibleGroupName == null ? 0 : visibleGroupName.length + MessageFactory.FieldOverhead())
                      ];

    int [] bufferPosition = new int[]{0};

    MessageFactory.FieldOverhead();

    // Fixed fields are always written, even when zero; fromBytes dispatches on each field's type,
    // so this order is not needed for decoding.
    MessageFactory.AddFieldValueUInt32(FieldType.CategoryId.getValue(), getId(), buffer, bufferPosition);
    MessageFactory.AddFieldValueUInt32(FieldType.CategoryBuiltInId.getValue(), getBuiltInType().getValue(), buffer, bufferPosition);
    MessageFactory.AddFieldValueUInt32(FieldType.CategoryTypeId.getValue(), getTypeId(), buffer, bufferPosition);

    MessageFactory.AddFieldValueUInt32(FieldType.PrivacyTypeId.getValue(), getPrivacyType().getValue(), buffer, bufferPosition);
    MessageFactory.AddFieldValueUInt32(FieldType.VisibleToGroupId.getValue(), getVisibleToGroupId(), buffer, bufferPosition);
    MessageFactory.AddFieldValueUInt32(FieldType.SortOrderId.getValue(), getSortOrderId(), buffer, bufferPosition);
      // The flag travels as a single byte: 1 for true, 0 for false.
      MessageFactory.AddFieldValueByte(FieldType.CanBeTranslated.getValue(), (byte)(canBeTranslated() == true ? 1 : 0), buffer, bufferPosition);

    MessageFactory.AddFieldValueUInt32(FieldType.LanguageLCID.getValue(), getLocaleId(), buffer, bufferPosition);

      if (sourceBytes != null)
      {
        MessageFactory.AddFieldValueBytes(FieldType.CategoryName.getValue(), sourceBytes, buffer, bufferPosition);
      }
      if (memoBytes != null)
      {
        MessageFactory.AddFieldValueBytes(FieldType.CategoryDesc.getValue(), memoBytes, buffer, bufferPosition);
      }
      if (typeValuesBytes != null)
      {
        MessageFactory.AddFieldValueBytes(FieldType.CategoryTypeCSV.getValue(), typeValuesBytes, buffer, bufferPosition);
      }
      if (builtinTypeBytes != null)
      {
        MessageFactory.AddFieldValueBytes(FieldType.CategoryBuiltInCode.getValue(), builtinTypeBytes, buffer, bufferPosition);
      }
      if (typeCodeBytes != null)
      {
        MessageFactory.AddFieldValueBytes(FieldType.CategoryTypeCode.getValue(), typeCodeBytes, buffer, bufferPosition);
      }
      if (typeDescCodeBytes != null)
      {
        MessageFactory.AddFieldValueBytes(FieldType.CategoryTypeDescCode.getValue(), typeDescCodeBytes, buffer, bufferPosition);
      }
      if (visibleGroupName != null)
      {
        MessageFactory.AddFieldValueBytes(FieldType.VisibleToGroupName.getValue(), visibleGroupName, buffer, bufferPosition);
      }

      return buffer;
  }

  /**
   * Decoding updates this object in place, so when it returns false, fields read before the bad
   * one keep their new values.
   */
  public boolean fromBytes(byte [] buffer)
  {
    int [] bufferPosition = new int[]{0};
    int BUFFER_MAX = buffer.length;

    FieldType fieldType;
	int fieldTypeId;
    int bufferLength;

    // Loops while a whole field header still fits; trailing bytes shorter than a header are
    // ignored, and the call still returns true.
    while (bufferPosition[0] + MessageFactory.FieldOverhead() <= BUFFER_MAX)
    {
		// Each GetField32 reads at the shared position and moves it on, so the type id must be
		// read before the payload length.
		fieldTypeId = MessageFactory.GetField32(buffer, bufferPosition);
		bufferLength = MessageFactory.GetField32(buffer, bufferPosition);
        fieldType = MessageFactory.GetFieldType(fieldTypeId);
        if (bufferPosition[0] + bufferLength > BUFFER_MAX)
        {
          return false;
        }
        // valid fields can have a zero length
        if (bufferLength == 0)
		{
			// Adding zero leaves the position alone; the field is skipped and the current value is
			// kept.
			bufferPosition[0] += bufferLength;
	}
        else
        {
          int wordBytes = 4; // size of a 32 bit int

          switch (fieldType)
          {
            case CategoryId:
              // 32 bit int
              if (bufferLength == wordBytes)
              {
                setId(MessageFactory.GetField32(buffer, bufferPosition));
              }
              else
			  {
				  // An integer field of any other length is skipped whole, keeping the position
				  // aligned on the next header; each integer case below does the same.
				  bufferPosition[0] += bufferLength;
				}
              break;
            case CategoryBuiltInId:
              // 32 bit int
              if (bufferLength == wordBytes)
              {
				int builtInTypeInt = MessageFactory.GetField32(buffer, bufferPosition);
                try
                {
                  // If forValue throws, the built-in type falls back to Custom instead of failing
                  // the decode.
                  _categoryBuiltInType = CategoryBuiltInType.forValue(builtInTypeInt);
                }
                catch (Exception ex)
                {
                  _categoryBuiltInType = CategoryBuiltInType.Custom;
                }
              }
              else
			  {
				  bufferPosition[0] += bufferLength;
				}
              break;
            case CategoryTypeId:
              // 32 bit int
              if (bufferLength == wordBytes)
              {
                // The type is derived from the id as in setTypeId; the default value is not
                // refreshed here either.
                _typeId = MessageFactory.GetField32(buffer, bufferPosition);
                _categoryType = CategoryType.forValue(_typeId);
              }
              else
			  {
				  bufferPosition[0] += bufferLength;
				}
              break;
            case PrivacyTypeId:
              // 32 bit int
              if (bufferLength == wordBytes)
              {
				int privacyTypeInt = MessageFactory.GetField32(buffer, bufferPosition);
                try
                {
                  setPrivacyType(PrivacyType.forValue(privacyTypeInt));
                }
                catch (Exception ex)
                {
                  // If forValue throws, privacy falls back to Private, the same value the base
                  // constructor starts with.
                  setPrivacyType(PrivacyType.Private);
                }
              }
              else
			  {
				  bufferPosition[0] += bufferLength;
				}
              break;
            case LanguageLCID:
              if (bufferLength == wordBytes)
              {
                setLocaleId(MessageFactory.GetField32(buffer, bufferPosition));
              }
              else
			  {
				  bufferPosition[0] += bufferLength;
				}
              break;
            // group id
            case VisibleToGroupId:
              if (bufferLength == wordBytes)
              {
                setVisibleToGroupId(MessageFactory.GetField32(buffer, bufferPosition));
              }
              else
			  {
				  bufferPosition[0] += bufferLength;
				}
              break;
            case SortOrderId:
              if (bufferLength == wordBytes)
              {
                setSortOrderId(MessageFactory.GetField32(buffer, bufferPosition));
              }
              else
			  {
				  bufferPosition[0] += bufferLength;
				}
              break;
            case CanBeTranslated:
              if (bufferLength == 1)
              {
                  // Only a byte equal to 1 means true. The post-increment moves past the single
                  // payload byte.
                  _canBeTranslated = buffer[bufferPosition[0]++] == 1;
              }
              else
			  {
				  bufferPosition[0] += bufferLength;
				}
              break;

            case CategoryName:
              // String fields consume the whole payload length, with no check beyond the bounds
              // test above.
              setName(MessageFactory.GetFieldString(buffer, bufferLength, bufferPosition));
              break;
            case CategoryDesc:
              setMemo(MessageFactory.GetFieldString(buffer, bufferLength, bufferPosition));
              break;
            case CategoryTypeCSV:
                  _typeValues = MessageFactory.GetFieldString(buffer, bufferLength, bufferPosition);
              break;
            case CategoryBuiltInCode:
					_categoryBuiltInTypeCode = MessageFactory.GetFieldString(buffer, bufferLength, bufferPosition);
              break;
            case CategoryTypeCode:
              setTypeCode(MessageFactory.GetFieldString(buffer, bufferLength, bufferPosition));
              break;
            case CategoryTypeDescCode:
              setTypeDescCode(MessageFactory.GetFieldString(buffer, bufferLength, bufferPosition));
              break;
            case VisibleToGroupName:
              setVisibleToGroupName(MessageFactory.GetFieldString(buffer, bufferLength, bufferPosition));
              break;
            // Unknown field types are skipped by their length, so a buffer carrying extra fields
            // still decodes.
            default:
              // invalid/unused field
              // no action
              bufferPosition[0] += bufferLength;
              break;
          }
        }
    }
    return true;
  }

  /**
   * Returns an empty string for every input; both arguments are ignored.
   */
  public static String getDefaultHint(CategoryType categoryType, String hint)  {

    return "";
     }

}
