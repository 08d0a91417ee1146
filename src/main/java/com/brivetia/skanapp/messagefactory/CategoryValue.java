/*
 * Holds one category's value (type, id, language, name, value text, type-values text and an
 * untyped tag) and converts it to and from a single grouped field blob. toBytes builds a list of
 * field byte arrays behind a group header whose length is filled in last, then joins them.
 * fromBytes walks the fields flat, checking the group header against the remaining bytes and then
 * reading the nested fields that follow it.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;
import java.util.List;

public class CategoryValue implements ICategoryValue {
	private CategoryType _type;
    private int _id;
    private int _languageId;
    private String _name;
    private String _value;
    private String _typeValues;
    private Object _tag;

    public CategoryValue(CategoryType Type, int LanguageId, int CategoryId, String Name, String Value, String TypeValues)
    {
        _type = Type;
        _id = CategoryId;
        _languageId = LanguageId;
        _name = Name;
        _value = Value;
        _typeValues = TypeValues;
    }

    public CategoryValue()
    {
        // Starts with Unknown type, id 0 and empty strings, so toBytes can test _typeValues
        // without a null check.
        _type = CategoryType.Unknown;
        _id = 0;
        _languageId = 0x409;
        _name = "";
        _value = "";
        _typeValues = "";
    }

    @Override
    public CategoryType getType() {
        return _type;
    }

    @Override
    public int getId() { return _id; }

    @Override
    public Object getTag()
    {
    	return _tag;
    }

    @Override
    public void setTag(Object tag)
    {
    	_tag = tag;
    }

    @Override
    public int getLanguageId() {
        return _languageId;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getValue() {
        return _value;
    }

    @Override
    public byte[] toBytes() throws Exception {
        ArrayList<byte[]> fields = new ArrayList<byte[]>();
        int[] startPos = new int[1];
        
        startPos[0] = 0;
        
        // p is the list index of the group header, which is written with length 0 and patched once
        // every field is added; startPos counts the total bytes appended.
        int p = MessageFactory.AddGroupFieldPre(FieldType.CategoryValueBlob, 0, fields, startPos);
        
        // add category id, type and language
        MessageFactory.AddField32Pre(FieldType.CategoryId, this.getId(), fields, startPos);
        MessageFactory.AddField32Pre(FieldType.CategoryTypeId, this.getType().getValue(), fields, startPos);
        MessageFactory.AddField32Pre(FieldType.LanguageLCID, this.getLanguageId(), fields, startPos);
        MessageFactory.AddFieldStringPre(FieldType.CategoryName, this.getName(), fields, startPos);
        // add categorytypecsv if any
        if (!_typeValues.isEmpty()) MessageFactory.AddFieldStringPre(FieldType.CategoryTypeCSV, _typeValues, fields, startPos);
        // add value
        if (this.getType() == CategoryType.Date)
        {
            // note that the Tag property must be set first
            MessageFactory.AddFieldStringPre(FieldType.Value, this.getTag().toString(), fields, startPos);
        }
        else
        {
            MessageFactory.AddFieldStringPre(FieldType.Value, this.getValue(), fields, startPos);
        }


        // update length
        byte[] bloblength = fields.get(p);
        // The group length is the total byte count minus the group header itself.
        MessageFactory.SetFieldLength(bloblength, new int[] {startPos[0] - MessageFactory.FieldOverhead()});

        byte[] result = new byte[startPos[0]];
        int cpos = 0;

        // Joins the field arrays in order into one buffer sized from the running byte count.
        for (int c = 0; c < fields.size(); c++)
        {
        	System.arraycopy(fields.get(c), 0, result, cpos, fields.get(c).length);
        	cpos += fields.get(c).length;
        }
        // verify the encoded group length
        MessageFactory.VerifyGroupPayloadLength(result);
        return result;
	}

	@Override
	public boolean fromBytes(byte[] payload) {
    	int[] startPos = new int[1];
        int originallength;
        int fieldlength;
        int fieldId;
        FieldType fieldType;

        startPos[0] = 0;
        originallength = payload.length;

        // The loop stops once fewer bytes remain than one field header.
        while (startPos[0] + MessageFactory.FieldOverhead() <= originallength)
        {
            fieldId = MessageFactory.GetField32(payload, startPos);
            fieldlength = MessageFactory.GetField32(payload, startPos);
            fieldType = MessageFactory.GetFieldType(fieldId);            

            if ((startPos[0] + fieldlength) > originallength) return false;

            // A zero-length field has no body; the next field header follows.
            if (fieldlength == 0)
            {
                continue;
            }


            // remember to increment startPos! Most functions will do but not all!
            switch (fieldType)
            {
                case CategoryValueBlob:
                    // The group header must span exactly the remaining bytes; it is not skipped,
                    // so the next pass reads the nested fields inside it.
                    if (fieldlength != (originallength - startPos[0])) return false;
                    break;
                case CategoryName:
                    this._name = MessageFactory.GetFieldString(payload, fieldlength, startPos);
                    break;
                case Value:
                    this._value = MessageFactory.GetFieldString(payload, fieldlength, startPos);
                    break;
                case CategoryId:
                    // The id, language and type fields are read as four bytes without checking
                    // fieldlength.
                    this._id = MessageFactory.GetField32(payload, startPos);
                    break;
                case LanguageLCID:
                	this._languageId = MessageFactory.GetField32(payload, startPos);
                    break;
                case CategoryTypeId:
                	this._type = CategoryType.forValue(MessageFactory.GetField32(payload, startPos));
                    break;
                default:
                	// Any other field type, CategoryTypeCSV included, is skipped by its length, so
                	// _typeValues keeps its prior value.
                	startPos[0] += fieldlength;
                    break;

            }

        }


        return true;
	}

}
