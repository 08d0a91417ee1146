/*
 * Converts a category group to and from a tagged binary field payload and keeps its member
 * categories plus per-category default values. Members live in an ordered list, with an id index
 * beside it that rejects duplicates. Two CSV formats carry the member ids (".id;") and the
 * defaults (".id^value;"). toBytes writes the group's scalar fields, then each member's own blob,
 * then both CSV strings. fromBytes reads the fields back in payload order and builds an id table
 * from the category blobs already parsed, which the CSV setters then use to resolve ids. A group
 * payload therefore needs its blobs ahead of its CSV fields.
 */
package com.brivetia.skanapp.messagefactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CategoryGroup extends CategoryBase implements ICategoryGroup {
	/**
	 * Maps each member's category id to its list position when it was added; add, delete and
	 * containsId use it as the membership set.
	 */
	private Hashtable<Integer, Integer> _htMembers = new Hashtable<Integer, Integer>();
	/**
	 * Default value text per category id, kept apart from membership, so it can hold ids that are
	 * not members.
	 */
	private Hashtable<Integer, String> _htDefaults = new Hashtable<Integer, String>();
	private List<ICategory> _categories = new ArrayList<ICategory>();
	/**
	 * Holds the last non-empty CSV passed to setCategoriesCSV; the getter returns it only while
	 * the group has no members.
	 */
	private String _categoriesCSV = "";
	/**
	 * Holds the last non-empty CSV passed to setCategoriesDefaultCSV; the getter returns it only
	 * while no defaults are stored.
	 */
	private String _defaultsCSV = "";
			
	public CategoryGroup() {
		
	}
	
	public CategoryGroup(int LanguageId, int Id, String name)
	{
		this.setId(Id);
		this.setLocaleId(LanguageId);
		this.setName(name);
	}
	
	@Override
	public int getCount() {
		return _categories.size();
	}

	@Override
	public boolean delete(int Id) {
		for(int i = 0; i < _categories.size(); i++)
		{
			ICategory c = _categories.get(i);
			if(c.getId() == Id)
			{
				_categories.remove(c);
				_htMembers.remove(Id);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String getCategoriesCSV()
	{
		// With no members the stored CSV text comes back unchanged, including after deleteAll.
		if(_categories.size() == 0) return _categoriesCSV;
		StringBuilder c = new StringBuilder();
		// Lists members in insertion order, e.g. ids 12 and 7 give ".12;.7;".
		for(int i = 0; i < _categories.size(); i++)
	    {
	    	c.append(".");
	    	c.append(Integer.toString(_categories.get(i).getId()));
	    	c.append(";");
	    }
	    return c.toString();
	}
	
	@Override
	public String getCategoriesDefaultCSV()
	{
		// The output covers only ids that are both members and have a default, in member order,
		// e.g. members 12 and 7 with a default only for 7 of "x" give ".7^x;".
		if(_htDefaults.size() == 0) return _defaultsCSV;
	    StringBuilder c = new StringBuilder();
	    for(int i = 0; i < _categories.size(); i++)
	    {
	        int id = _categories.get(i).getId();
	        if(_htDefaults.containsKey(id))
	        {
	            String value = _htDefaults.get(id);
	            // format: .{id}^{value};
	            c.append(".");
	            c.append(String.valueOf(id));
	            c.append("^");
	            c.append(value);
	            c.append(";");
	        }
	    }
	    return c.toString();
	}
		
	@Override
	public void add(ICategory Category) {
		// A second category with an id already present is ignored and the first one is kept; the
		// stored position is the list size before the append.
		if(!_htMembers.containsKey(Category.getId())) {
			_htMembers.put(Category.getId(), _categories.size());
			_categories.add(Category);
		}
	}
	
	public void addDefault(int CategoryId, String DefaultValue) {
		// The first default given for an id wins, and later ones are dropped.
		if(!_htDefaults.containsKey(CategoryId)) {
			_htDefaults.put(CategoryId, DefaultValue);
		}
	}
	
	@Override
	public String getDefaultValue(int CategoryId)
	{
		// An id with no default yields an empty string, never null.
		if(_htDefaults.containsKey(CategoryId)) return _htDefaults.get(CategoryId);
		else return "";
	}
	
	@Override
	public void setCategoriesCSV(Hashtable<Integer, ICategory> Categories, String value) {
		String[] Ids;
		
		// Empty input leaves both the members and the stored CSV text untouched.
		if(value.isEmpty()) return;
		
		_categoriesCSV = value;
		// With limit 100 at most 100 pieces are produced, and the last piece keeps any remaining
		// text; a trailing ";" yields an empty last piece, which the loop skips.
		Ids = value.split(";", 100);
		for(int i = 0; i < Ids.length; i++)
		{
	        if(Ids[i].isEmpty()) continue;
	        // ".12" becomes " 12" and then "12"; text that still isn't an integer makes
	        // Integer.parseInt throw NumberFormatException.
	        Ids[i] = Ids[i].replace('.', ' ').trim();
	        int c = Integer.parseInt(Ids[i]);
	        // Ids missing from the lookup table are skipped, so only categories already known to
	        // the caller become members.
	        if (Categories.containsKey(c)) {
	        	this.add(Categories.get(c));
	        }
		}
	}
	
	@Override
	public void setCategoriesDefaultCSV(Hashtable<Integer, ICategory> Categories, String value) {
		String[] Ids;
        
        if(value.isEmpty()) return;
        _defaultsCSV = value;
        Ids = value.split(";", 100);
        for(int i = 0; i < Ids.length; i++)
        {
        	if(Ids[i].isEmpty()) continue;
            // ".12^abc" splits into ".12" and "abc"; a value that itself contains "^" gives more
            // than two parts, and that entry is skipped.
            String[] keys = Ids[i].split("\\^");
            if(keys.length == 2)
            {
	            // substring(1) drops the leading "." so ".12" parses as 12.
	            String first = keys[0].substring(1);
	            String second = keys[1];
	            int c = Integer.parseInt(first);
	            this.addDefault(c, second);
            }
        }
	}
	
	@Override
	public boolean containsId(int Id) {
		return _htMembers.containsKey(Id);
	}
	
	@Override
	public int[] getIds() {
		// Get all the category Ids in the category group as an array:
		int[] arr = new int[_categories.size()];
		for(int i = 0, c = 0; i < _categories.size(); i++, c++)
		{
			arr[c] = _categories.get(i).getId();
		}
		return arr;
	}

	@Override
	public void deleteAll() {
		_categories.clear();
		_htMembers.clear();
		_htDefaults.clear();
	}

	@Override
	public byte[] toBytes()  {
    	byte[] payload = null;
        int byteCount = 0;
        int c = 0;
        int[] startPos = new int[1];
        int size = 0;
        List<byte[]> categories = new ArrayList<byte[]>();


		for(int i = 0; i < _categories.size(); i++)
		{
			// Each member is serialized up front so its length can be counted, and the same blob
			// is reused in the write pass.
			byte[] catblob = _categories.get(i).toBytes();
			byteCount += catblob.length + MessageFactory.FieldOverhead();
			categories.add(catblob);
		}

        // Java's "Unicode" charset encodes UTF-16 with a byte-order mark; the bytes then pass
        // through RemoveUnicodeBOM, and empty strings become null so their fields are left out.
        Charset unicode = Charset.forName("Unicode");
        byte[] name = (getName().isEmpty()) ? null : com.brivetia.skanapp.messagefactory.MessageFactory.RemoveUnicodeBOM(getName().getBytes(unicode));
        byte[] memo = (getMemo().isEmpty()) ? null : com.brivetia.skanapp.messagefactory.MessageFactory.RemoveUnicodeBOM(getMemo().getBytes(unicode));
        byte[] catCSV = (getCategoriesCSV().isEmpty()) ? null : com.brivetia.skanapp.messagefactory.MessageFactory.RemoveUnicodeBOM(getCategoriesCSV().getBytes(unicode));
        byte[] catDefaultCSV = (getCategoriesDefaultCSV().isEmpty()) ? null : com.brivetia.skanapp.messagefactory.MessageFactory.RemoveUnicodeBOM(getCategoriesDefaultCSV().getBytes(unicode));

        // Six fixed fields each cost one field header plus four bytes; each optional string and
        // each category blob costs its own length plus one header.
        size = (com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead() + 4) + // CategoryGroupId
                    (com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead() + 4) + // PrivacyTypeId
                    (com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead() + 4) + // VisibleToGroupId: permissions
                    (com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead() + 4) + // SortOrderId: sort order
                    (com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead() + 4) + // CanBeTranslated: can be translated
                    (com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead() + 4) + // LanguageLCID
                    ((name == null) ? 0 : (name.length + com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead())) + // CategoryGroupName
                    ((memo == null) ? 0 : (memo.length + com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead())) + // CategoryGroupDesc
                    ((catCSV == null) ? 0 : (catCSV.length + com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead())) + // CategoryGroupCSV
                    ((catDefaultCSV == null) ? 0 : (catDefaultCSV.length + com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead())) + // CategoryGroupDefaultCSV
                    byteCount; // include blob size below!
        
        payload = new byte[size];
        startPos[0] = 0;
        int originallength = payload.length;

        // The write order here fixes the field order that fromBytes will see.
        com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueUInt32(FieldType.CategoryGroupId.getValue(), (int) getId(), payload, startPos);
        com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueUInt32(FieldType.PrivacyTypeId.getValue(), (int) getPrivacyType().getValue(), payload, startPos);
        com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueUInt32(FieldType.VisibleToGroupId.getValue(), (int) getVisibleToGroupId(), payload, startPos);
        com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueUInt32(FieldType.SortOrderId.getValue(), (int) getSortOrderId(), payload, startPos);
        com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueByte(FieldType.CanBeTranslated.getValue(), (byte) (_canBeTranslated ? 1 : 0), payload, startPos);
        com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueUInt32(FieldType.LanguageLCID.getValue(), (int) getLocaleId(), payload, startPos);

        if (name != null) com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueBytes(FieldType.CategoryGroupName.getValue(), name, payload, startPos);
        if (memo != null) com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueBytes(FieldType.CategoryGroupDesc.getValue(), memo, payload, startPos);

        
        // add categories
        for (c = 0; c < categories.size(); c++)
        {
            // Blobs are written before the CSV fields so that fromBytes has filled its id table by
            // the time it resolves the CSV ids.
            com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueBytes(FieldType.CategoryBlob.getValue(), categories.get(c), payload, startPos);
        }
        
        if (catCSV != null) com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueBytes(FieldType.CategoryGroupCSV.getValue(), catCSV, payload, startPos);
        if (catDefaultCSV != null) com.brivetia.skanapp.messagefactory.MessageFactory.AddFieldValueBytes(FieldType.CategoryGroupDefaultCSV.getValue(), catDefaultCSV, payload, startPos);
        
        return payload;
	}

	@Override
	public boolean fromBytes(byte[] payload) {
		int[] startPos = new int[1];
		startPos[0] = 0;
		
		int originallength;
		int fieldlength;
		int fieldId;
		byte[] fieldValue;
		int fieldValueInt;
		
		FieldType fieldType;
		
		originallength = payload.length;
		
		// temp lists
		Hashtable<Integer, ICategory> categoryTable = new Hashtable<Integer, ICategory>();
		
		
        // The loop stops once fewer bytes remain than one field header, and any trailing bytes are
        // ignored.
        while (startPos[0] + com.brivetia.skanapp.messagefactory.MessageFactory.FieldOverhead() <= originallength)
        {
        	fieldId = com.brivetia.skanapp.messagefactory.MessageFactory.GetField32(payload, startPos);
        	fieldlength = com.brivetia.skanapp.messagefactory.MessageFactory.GetField32(payload, startPos);
        	fieldType = com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldType(fieldId);
        	
            if ((startPos[0] + fieldlength) > originallength) return false;
            
            // A zero-length field has no body; the next field header follows.
            if (fieldlength == 0) {
            	continue;
            }
            
            // remember to increment startPos! Most functions will do but not all!
            switch (fieldType)
            {
                case CategoryGroupId:
                	// A fixed-width field with an unexpected length is skipped whole, so the
                	// cursor stays on a field boundary.
                	if(fieldlength != 4) { startPos[0] += fieldlength; break; }
                	this.setId(com.brivetia.skanapp.messagefactory.MessageFactory.GetField32(payload, startPos));
                        break;
                case CategoryBuiltInId:
                	if(fieldlength != 4) { startPos[0] += fieldlength; break; }
                	fieldValueInt = com.brivetia.skanapp.messagefactory.MessageFactory.GetField32(payload, startPos);
                	// An id that CategoryBuiltInType cannot map falls back to Custom instead of
                	// failing the parse.
                	try {
                        this._categoryBuiltInType = CategoryBuiltInType.forValue(fieldValueInt);
                    }
                    catch(Exception err) { 
                    	this._categoryBuiltInType = CategoryBuiltInType.Custom;
                    }
                        break;
                case PrivacyTypeId:
                	if(fieldlength != 4) { startPos[0] += fieldlength; break; }
                	fieldValueInt = com.brivetia.skanapp.messagefactory.MessageFactory.GetField32(payload, startPos);
                        try {
                            this.setPrivacyType(PrivacyType.forValue(fieldValueInt));
                        }
                        catch(Exception err) { 
                        	// An unmappable privacy value falls back to Private.
                        	this.setPrivacyType(PrivacyType.Private);
                        }
                        break;
                case LanguageLCID:
                	if(fieldlength != 4) { startPos[0] += fieldlength; break; }
                	this.setLocaleId(com.brivetia.skanapp.messagefactory.MessageFactory.GetField32(payload, startPos));
                        break;
                case VisibleToGroupId:
                	if(fieldlength != 4) { startPos[0] += fieldlength; break; }
                        this.setVisibleToGroupId(com.brivetia.skanapp.messagefactory.MessageFactory.GetField32(payload, startPos));
                        break;
                case SortOrderId:
                	if(fieldlength != 4) { startPos[0] += fieldlength; break; }
                        this.setSortOrderId(com.brivetia.skanapp.messagefactory.MessageFactory.GetField32(payload, startPos));
                        break;
                case CanBeTranslated:
                	if(fieldlength != 1) { startPos[0] += fieldlength; break; }
                        // Only the byte value 1 means true, and the cursor is advanced by hand
                        // here.
                        this._canBeTranslated = (payload[startPos[0]++] == 1) ? true : false;
                        break;
                case CategoryGroupName:
                        this.setName(com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldString(payload, fieldlength, startPos));
                        break;
                case CategoryGroupDesc:
                        this.setMemo(com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldString(payload, fieldlength, startPos));
                        break;
                case CategoryBuiltInCode:
                        this._categoryBuiltInTypeCode = com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldString(payload, fieldlength, startPos);
                        break;
                case CategoryTypeCode:
                        this.setTypeCode(com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldString(payload, fieldlength, startPos));
                        break;
                case CategoryTypeDescCode:
                        this.setTypeDescCode(com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldString(payload, fieldlength, startPos));
                        break;
                case VisibleToGroupName:
                        this.setVisibleToGroupName(com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldString(payload, fieldlength, startPos));
                        break;
                case CategoryGroupCSV:
                        // Only categories from blobs that came earlier in the payload can be
                        // resolved here.
                        this.setCategoriesCSV(categoryTable, com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldString(payload, fieldlength, startPos));
                        break;
                case CategoryGroupDefaultCSV:
                        this.setCategoriesDefaultCSV(categoryTable, com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldString(payload, fieldlength, startPos));
                        break;
                case CategoryBlob:
                    {
                        fieldValue = com.brivetia.skanapp.messagefactory.MessageFactory.GetFieldBytes(payload, fieldlength, startPos);

                        ICategory c = new Category();
                        // A blob that fails to parse is dropped, and the parse goes on with the
                        // next field.
                        if(c.fromBytes(fieldValue))
                        {
                            this.add(c);
                            categoryTable.put(c.getId(), c);
                        }
                    }
                    break;
                default:
                    // Unknown field types are skipped by their length.
                    startPos[0] += fieldlength;
                    break;

            }
        }
	
		return true;
	}

}
