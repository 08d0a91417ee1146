/*
 * Holds the fields every category shares. String fields start empty so callers can test them with
 * isEmpty. The built-in type, built-in code and translation flag are protected so a subclass
 * decoder can set them directly.
 */
package com.brivetia.skanapp.messagefactory;

public class CategoryBase implements ICategoryBase {
  /**
   * Zero marks an id that has not been assigned; both constructors start from it.
   */
  private final int CATEGORY_UNDEFINED_ID = 0;
  private String _typeCode = "";
  private String _typeDescCode = "";
  private String _name = "";
  private String _memo = "";
  private PrivacyType _privacyType;
  private int _id;
  private int _localeId;
  private int _sortOrderId;
  private int _visibleToGroupId;
  private String _visibleToGroupName = "";
  protected CategoryBuiltInType _categoryBuiltInType;
  /**
   * Unlike the other strings, this one has no initializer and starts null, which Category.toBytes
   * checks for.
   */
  protected String _categoryBuiltInTypeCode;
  /**
   * No setter exists here; the flag changes only through subclass code such as Category.fromBytes.
   */
  protected boolean _canBeTranslated;

  public CategoryBase()
  {
	  _typeCode = "";
      _categoryBuiltInType = CategoryBuiltInType.Custom;
	  _privacyType = PrivacyType.Private;
	  _id = CATEGORY_UNDEFINED_ID;
	  _visibleToGroupName = "";
  }
  public CategoryBase(int id, String typeCode, PrivacyType privacyType,
						CategoryBuiltInType builtInType)
			{
	  // Defaults are set first and then overwritten, so every argument is stored as given,
	  // including a null type code.
	  _typeCode = "";
      _categoryBuiltInType = CategoryBuiltInType.Custom;
	  _privacyType = PrivacyType.Private;
	  _id = CATEGORY_UNDEFINED_ID;

      _id = id;
      _typeCode = typeCode;
      _privacyType = privacyType;
      _categoryBuiltInType = builtInType;
			}

  public int getId() {
      return _id;

  }
  public void setId(int value) {
      _id = value;
  }

  public int getLocaleId() {
      return _localeId;

  }
  public void setLocaleId(int value)
  {
      _localeId = value;
  }

  public int getSortOrderId() {
    return _sortOrderId;

  }
  public void setSortOrderId(int value) {
      _sortOrderId = value;
  }

  public PrivacyType getPrivacyType() {
      return _privacyType;
  }
  public void setPrivacyType(PrivacyType value) {
      _privacyType = value;
  }

  public String getTypeCode() {
      return _typeCode;
	  }
  public void setTypeCode(String value) {
      _typeCode = value;
  }

  public int getVisibleToGroupId() {
      return _visibleToGroupId;
  }
  public void setVisibleToGroupId(int value) {
      _visibleToGroupId = value;
  }

  public String getVisibleToGroupName() {
      return _visibleToGroupName;
  }
  public void setVisibleToGroupName(String value) {
      _visibleToGroupName = value;
  }

  public CategoryBuiltInType getBuiltInType() {
      return _categoryBuiltInType;
  }
  public void setBuiltInType(CategoryBuiltInType value) {
      _categoryBuiltInType = value;
  }

  public String getBuiltInTypeCode() {
      return _categoryBuiltInTypeCode;
	  }
  public void setBuiltInTypeCode(String value) {
      _categoryBuiltInTypeCode = value;
  }
  public String getTypeDescCode() {
      return _typeDescCode;

  }
  public void setTypeDescCode(String value) {
      _typeDescCode = value;
  }

  public String getName() {
      return _name;

  }
  public void setName(String value) {
      _name = value;
  }

  public String toString() {
      return _name;

  }

  public String getMemo() {
      return _memo;

  }
  public void setMemo(String value) {
      _memo = value;
  }

  public boolean canBeTranslated() {
      return _canBeTranslated;

  }
 
  /**
   * Always false for this type; a subclass must override it to report a group.
   */
  public boolean isGroup() {
		return false;
  }

}
