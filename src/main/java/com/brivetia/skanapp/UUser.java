/*
 * Holds one user's identity fields and a set of reference lists: category types, categories,
 * category groups, roles, users, user groups, tasks, privacy types and currencies. Each list is
 * kept as a raw json string, a json*V snapshot and a transient parsed list. The load* methods
 * parse the raw json on first call and cache the list, resolving ids through other lists, so user
 * groups feed categories and category groups, and tasks feed users. materializeJson runs these
 * loads in dependency order and writes the snapshots, and restoreState rebuilds the lists from
 * those snapshots; category values arrive from Gson as maps and are turned into typed value
 * objects by type id.
 */
package com.brivetia.skanapp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Both Java serialization and Gson skip the transient lists, so an instance that crosses either
 * boundary carries only its strings and ints. The lists stay null until a load* call,
 * materializeJson or restoreState rebuilds them.
 */
public class UUser implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 7889L;

	public String getDbGuid() {
		return db_guid;
	}

	public void setDbGuid(String db_guid) {
		this.db_guid = db_guid;
	}

	public UUser() {
	}

	public UUser(String json) {
	}

	/**
	 * Identity-only constructor: every raw json field keeps its empty default, so each load*
	 * method finds nothing to parse and caches an empty list.
	 */
	public UUser(String db_guid,int id, String name, String pwd, String locale,
			Integer role_id, Integer role_task_flag, String message) {
		this.db_guid = db_guid;
		this.id = id;
		this.name = name;
		this.pwd = pwd;
		this.locale = locale;
		this.role_id = role_id;
		this.role_task_flag = role_task_flag;
		this.message = message;
	}

	/**
	 * Stores the raw json of every reference list without parsing it; parsing happens on the first
	 * load* call or in materializeJson.
	 */
	public UUser(String db_guid, int id, String name,
			String pwd, String locale, Integer role_id, Integer role_task_flag, String message,
			String jsonCategoryTypes, String jsonCategories, String jsonCategoryGroups,
			String jsonRoles, String jsonUsers, String jsonUserGroups, String jsonTasks,
			String jsonPrivacyTypes, String jsonCurrencies) {

		this.db_guid = db_guid;
		this.id = id;
		this.name = name;
		this.pwd = pwd;
		this.pwd_hash_salt = this.pwd_hash_salt;
		this.pwd_salt = this.pwd_salt;
		this.locale = locale;
		this.role_id = role_id;
		this.role_task_flag = role_task_flag;
		this.message = message;
		this.jsonCategoryTypes = jsonCategoryTypes;
		this.jsonCategories = jsonCategories;
		this.jsonCategoryGroups = jsonCategoryGroups;
		this.jsonRoles = jsonRoles;
		this.jsonUsers = jsonUsers;
		this.jsonUserGroups = jsonUserGroups;
		this.jsonTasks = jsonTasks;
		this.jsonPrivacyTypes = jsonPrivacyTypes;
		this.jsonCurrencies = jsonCurrencies;
	}

	/**
	 * Returns the privacy type whose id equals selected_file_privacy_type_id, or null. It reads
	 * the privacyTypes field directly, so privacy types must already be loaded by
	 * loadPrivacyTypes, materializeJson or restoreState before this is called.
	 */
	public UPrivacyType getSelectedPrivacyType() {
		for(UPrivacyType pt : privacyTypes) {
			if( pt.getPrivacyTypeId() == selected_file_privacy_type_id) {
				switch(pt.getPrivacyTypeId()) {
				// Privacy type 2003 carries user groups, and their enabled flags are brought in
				// line with the user's own group list before the type is returned.
				case 2003:
					// When the type has no groups yet, it receives copies made with the UUserGroup
					// copy constructor, so later flag changes on the copies do not reach the
					// originals; the enabled flag is set explicitly on each copy.
					if( pt.getUserGroups()==null && userGroups!=null) {
    					ArrayList<UUserGroup> ugl = new ArrayList<UUserGroup>();
    					for( UUserGroup ug : userGroups ) {
    						UUserGroup ug2 = new UUserGroup(ug);
    						ug2.setEnabled(ug.isEnabled());
    						ugl.add(ug2);
    					}
    					pt.setUserGroups(ugl);
    				}
					// Still having no groups means userGroups was null as well, so there is
					// nothing to attach.
					if( pt.getUserGroups()== null ) {
						return null;
					}
    				// Each group attached to the type must also exist in the user's group list,
    				// because its enabled flag is read from that match. A type whose groups were
    				// copied earlier is refreshed this way on every call.
    				for( UUserGroup pt_ug : pt.getUserGroups() ) {
    					pt_ug.setEnabled(findUserGroup(pt_ug.getUserGroupId()).isEnabled());
    				}
    				return pt;
				// Privacy types other than 2003 are returned without any group handling.
				default:
					return pt;
				}
			}
		}
		// Reached when no loaded type has the selected id.
		return null;
	}

	public int getSelectedFilePrivacyTypeId() {
		return selected_file_privacy_type_id;
	}

	/**
	 * The id set here decides which privacy type getSelectedPrivacyType returns.
	 */
	public void setSelectedFilePrivacyTypeId(int selected_file_privacy_type_id) {
		this.selected_file_privacy_type_id = selected_file_privacy_type_id;
	}


	public int getSelectedUserGroupsIdFlag() {
		return selected_user_groups_id_flag;
	}

	public void setSelectedUserGroupsIdFlag(int selected_user_groups_id_flag) {
		this.selected_user_groups_id_flag = selected_user_groups_id_flag;
	}

	public int getSelectedCatGroupId() {
		return selected_cat_group_id;
	}

	/**
	 * 0 selects all enabled categories in getCategoryBasesJson; any other value is looked up as a
	 * category group id.
	 */
	public void setSelectedCatGroupId(int selected_cat_group_id) {
		this.selected_cat_group_id = selected_cat_group_id;
	}

	/**
	 * Builds the json array of category bases for the current selection: a selected group id of 0
	 * means every enabled category, and any other id means the entries of that group. An unknown
	 * group id yields the empty list, serialized as "[]"; any exception, such as categories not
	 * being loaded, yields an empty string.
	 */
	public String getCategoryBasesJson() {
		try {
			ArrayList<UCategoryBase> _ucat = new ArrayList<UCategoryBase>();
			if( selected_cat_group_id == 0 ) {
				for( UCategory uc : categories) {
					if( uc.getEnabled() ) {
						// Each base entry carries only the id, name, type id and current value
						// object; disabled categories are left out.
						_ucat.add(new UCategoryBase(uc.getCategoryId(),uc.getCategoryName(),uc.getTypeId(),uc.getValueObject()));
					}
				}
			}
			else {
				for( UCategoryGroup cg : categoryGroups ) {
					if( cg.getCategoryGroupId()==selected_cat_group_id) {
						// The group's own list is serialized as it is, without a copy, and the
						// search stops at the first group with the selected id.
						_ucat = cg.getCategoryGroupValue();
						break;
					}
				}
			}
	    	Gson gson = new Gson();
	    	return gson.toJson(_ucat);
		}
		catch(Exception ex) {
		}
		return "";
	}

	public Integer getRoleTaskFlag() {
		return role_task_flag;
	}

	/**
	 * A value set here is replaced when loadTasks parses the task json for the first time.
	 */
	public void setRoleTaskFlag(Integer role_task_flag) {
		this.role_task_flag = role_task_flag;
	}


	/**
	 * Formats a date value with the date category of the given id.
	 * Only typeId 301 is handled; otherwise an empty string is returned.
	 */
	public String getFormattedDate(int catId, int typeId, int ymdInt ) {
		// The category list must already be loaded, since the loop itself is outside the try. A
		// failed cast inside it, such as a value that is still a Gson map, returns an empty
		// string. Example: catId 12 on a category whose value is a UDate returns that UDate's
		// formatting of ymdInt.
		if( typeId!=301 ) {
			return(""); // illegal
		}
		ArrayList<UCategory> cats = categories;
		for( UCategory uc : cats ) {
			try {
				if( uc.getCategoryId()==catId ) {
					UDate ud = (UDate)uc.getValueObject();
					return ud.formatIntDate(ymdInt);
				}
			}
			catch(Exception e) {
				return("");
			}
		}
		return("");
	}

	/**
	 * Formats dbValue with the value object of category catId. The formatter is chosen by the
	 * caller's typeId, not the category's own type: 307 uses the currency formatter and 309 the
	 * number formatter. With any other typeId the switch does nothing and the search goes on,
	 * ending in an empty string. A value object of another class fails the cast and also gives an
	 * empty string.
	 */
	public String formatCategoryValue(int catId, int typeId, Double dbValue ) {
		ArrayList<UCategory> cats = categories;
		for( UCategory uc : cats ) {
			try {
				if( uc.getCategoryId()==catId ) {
					switch(typeId) {
					case 307:
						UCurrency uccy = (UCurrency)uc.getValueObject();
						return uccy.formatDouble(dbValue);
					case 309:
						UDouble ud = (UDouble)uc.getValueObject();
						return ud.formatNumber(dbValue);
					}
				}
			}
			catch(Exception e) {
				return("");
			}
		}
		return("");
	}

	/**
	 * Linear search by id in which the first match wins and an unknown id gives an empty string.
	 * categories must be loaded, as the loop is outside the try.
	 */
	public String getCategoryName(int catId) {
		ArrayList<UCategory> cats = categories;
		for( UCategory uc : cats ) {
			try {
				if( uc.getCategoryId()==catId ) {
					return  uc.getCategoryName();
				}
			}
			catch(Exception e) {
				return("");
			}
		}
		return("");
	}


	/**
	 * Replaces the Gson map of a category base with a typed value object chosen by type id. Gson
	 * decodes every json number as Double, hence the Double casts followed by intValue or
	 * longValue, so a selected_idx of 3.0 becomes 3. Type ids without a case leave the value
	 * object unchanged.
	 */
	public static void parseBaseValue(UCategoryBase cat, Map<String,Object> value_object  ) {
		switch( cat.getTypeId() ) {
		// The date case has no try, so a missing key or a wrong type throws to the caller; every
		// other case swallows its exception and leaves the value object as it was.
		case 301: { // date
			String format = (String)value_object.get("format");
			int ymdInt = ((Double)value_object.get("selected_idx")).intValue();
			// The item list is copied into a new ArrayList so the value object does not share the
			// list held by the map.
			ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
			String language = (String)value_object.get("language2");
			String country = (String)value_object.get("country2");
			String yyyyMmDd = (String)value_object.get("yyyyMmDd");
			UDate udate = new UDate(format, values, ymdInt, language, country, yyyyMmDd );
			cat.setValueObject(udate);
			break;
		}
		case 303: { // text
			try {
				String text = (String)value_object.get("v");
				UText utext = new UText(text);
				cat.setValueObject(utext);
			}
			catch(Exception ex) {
			}
			break;
		}
		case 304:  { // list
			try {
				int selectedIdx = ((Double)value_object.get("selected_idx")).intValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UList ulist = new UList(values,selectedIdx);
				cat.setValueObject(ulist);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 305:  { // listmulti
			try {
				// The selection is a whole number read as a long, e.g. 6.0 becomes 6.
				long selectedIdxFlag = ((Double)value_object.get("selected_idx_flag")).longValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UListMulti ulm = new UListMulti(values,selectedIdxFlag);
				cat.setValueObject(ulm);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}

		case 306:  { // ownerlist
			try {
				int selectedIdx = ((Double)value_object.get("selected_idx")).intValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UList ulist = new UList(values,selectedIdx);
				cat.setValueObject(ulist);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 307: { // currency
			try {
				String v = (String)value_object.get("v"); // formatted value
				String acode = (String)value_object.get("acode"); // alphabetic (three letter) currency code
				Double d_ncode = (Double)value_object.get("ncode"); // iso4217 int representation
				Double dmin_unit = (Double)value_object.get("min_unit"); // minimum unit of currency. integer representation. e.g. yen = 1; usd=100;
				String language = (String)value_object.get("language2");
				String country = (String)value_object.get("country2");
				// Both codes arrive as Double and are narrowed with intValue. A missing ncode or
				// min_unit throws inside the try, leaving the previous value object in place.
				UCurrency uccy = new UCurrency(v,acode,d_ncode.intValue(),dmin_unit.intValue(), language,country);
				cat.setValueObject(uccy);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 308: { // integer
			try {
				// Only the integer case checks for a null map. In the other cases a null map
				// throws and is swallowed, except in the date case, which throws to the caller.
				if( value_object!=null ) {
					String v = (String)value_object.get("v"); // formatted value
					UInteger uint = new UInteger(v);
					cat.setValueObject(uint);
				}
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 309: { // number
			try {
				String v = (String)value_object.get("v"); // formatted value
				String thou = (String)value_object.get("delim_thou");
				String dec = (String)value_object.get("delim_dec");
				Double mantissa_double = (Double)value_object.get("mantissa");
				String pattern = (String)value_object.get("pattern");
				String language = (String)value_object.get("language2");
				String country = (String)value_object.get("country2");
				// The mantissa, like every json number, arrives as Double and is narrowed to int.
				UDouble unumber = new UDouble(v,thou,dec,mantissa_double.intValue(),pattern,language,country);
				cat.setValueObject(unumber);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		}
	}

	/**
	 * Performs the same conversion as parseBaseValue on a full category. The type id selects the
	 * value class, the date case throws to the caller, and the other cases keep the old value
	 * object on failure.
	 */
	public static void parseCategoryValue(UCategory cat, Map<String,Object> value_object  ) {
		switch( cat.getTypeId() ) {
		case 301: { // date
			String format = (String)value_object.get("format");
			int ymdInt = ((Double)value_object.get("selected_idx")).intValue();
			ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
			String language = (String)value_object.get("language2");
			String country = (String)value_object.get("country2");
			String yyyyMmDd = (String)value_object.get("yyyyMmDd");
			UDate udate = new UDate(format, values, ymdInt, language, country, yyyyMmDd );
			cat.setValueObject(udate);
			break;
		}
		case 303: { // text
			try {
				String text = (String)value_object.get("v");
				UText utext = new UText(text);
				cat.setValueObject(utext);
			}
			catch(Exception ex) {
			}
			break;
		}
		case 304:  { // list
			try {
				int selectedIdx = ((Double)value_object.get("selected_idx")).intValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UList ulist = new UList(values,selectedIdx);
				cat.setValueObject(ulist);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 305:  { // listmulti
			try {
				long selectedIdxFlag = ((Double)value_object.get("selected_idx_flag")).longValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UListMulti ulm = new UListMulti(values,selectedIdxFlag);
				cat.setValueObject(ulm);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}

		case 306:  { // ownerlist
			try {
				int selectedIdx = ((Double)value_object.get("selected_idx")).intValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UList ulist = new UList(values,selectedIdx);
				cat.setValueObject(ulist);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 307: { // currency
			try {
				String v = (String)value_object.get("v"); // formatted value
				String acode = (String)value_object.get("acode"); // alphabetic (three letter) currency code
				Double d_ncode = (Double)value_object.get("ncode"); // iso4217 int representation
				Double dmin_unit = (Double)value_object.get("min_unit"); // minimum unit of currency. integer representation. e.g. yen = 1; usd=100;
				String language = (String)value_object.get("language2");
				String country = (String)value_object.get("country2");
				UCurrency uccy = new UCurrency(v,acode,d_ncode.intValue(),dmin_unit.intValue(), language,country);
				cat.setValueObject(uccy);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 308: { // integer
			try {
				if( value_object!=null ) {
					String v = (String)value_object.get("v"); // formatted value
					UInteger uint = new UInteger(v);
					cat.setValueObject(uint);
				}
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 309: { // number
			try {
				String v = (String)value_object.get("v"); // formatted value
				String thou = (String)value_object.get("delim_thou");
				String dec = (String)value_object.get("delim_dec");
				Double mantissa_double = (Double)value_object.get("mantissa");
				String pattern = (String)value_object.get("pattern");
				String language = (String)value_object.get("language2");
				String country = (String)value_object.get("country2");
				UDouble unumber = new UDouble(v,thou,dec,mantissa_double.intValue(),pattern,language,country);
				cat.setValueObject(unumber);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		}
	}

	/**
	 * Loads the currencies on first use, then wraps the cached list; each call builds a new
	 * UCurrencyGroup around the same list.
	 */
	public UCurrencyGroup getCurrencyGroup() {
		if ( currencies != null) {
			return new UCurrencyGroup(currencies);
		}
		currencies = loadCurrencies();
		return new UCurrencyGroup(currencies);
	}


	/**
	 * Parses jsonCurrencies once and caches the result; once the field is non-null, later calls
	 * return it without reading the json again, even when it is empty. Each entry supplies a name
	 * and a value map that becomes a UCurrency, whose symbol and sample amount are stored beside
	 * it. Entries without a value map, or whose value fails to build, are left out instead of
	 * stopping the parse.
	 */
	public ArrayList<UCurrencyNameValue> loadCurrencies() {
		if (currencies != null) {
			return currencies;
		}
		try {
			Gson gson = new Gson();
			if( jsonCurrencies != null && !jsonCurrencies.isEmpty() ) {
				// Parsing into ArrayList.class makes Gson produce maps for the json objects and
				// Double for the numbers.
				ArrayList<Map<String,Object>> vList = gson.fromJson(jsonCurrencies,ArrayList.class);
				currencies = new ArrayList<UCurrencyNameValue>();
				for (Map<String,Object> tb : vList  ) {
					UCurrencyNameValue cv = new UCurrencyNameValue();
					cv.setName((String)tb.get("name"));
					Map<String,Object> value_object = (Map<String,Object>)tb.get("value");
					if( value_object!=null ) {
						try {
							String v = (String)value_object.get("v"); // formatted value
							String acode = (String)value_object.get("acode"); // alphabetic (three letter) currency code
							Double d_ncode = (Double)value_object.get("ncode"); // iso4217 int representation
							Double dmin_unit = (Double)value_object.get("min_unit"); // minimum unit of currency. integer representation. e.g. yen = 1; usd=100;
							String language = (String)value_object.get("language2");
							String country = (String)value_object.get("country2");
							UCurrency uccy = new UCurrency(v,acode,d_ncode.intValue(),dmin_unit.intValue(), language,country);
							cv.setValue(uccy);
							cv.setSymbol(uccy.getCurrencySymbol());
							cv.setSample(uccy.formatAmount());
							// The add sits inside the inner try, so only fully built entries reach
							// the list.
							currencies.add(cv);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
					}
				}

				if(currencies.size() > 1 ) {
					// Names are compared ignoring case, so "euro" sorts before "Yen".
					Collections.sort(currencies, new Comparator() {
						@Override
						public int compare(Object a2, Object b2) {
							return compareByName((UCurrencyNameValue)a2,(UCurrencyNameValue)b2);
						}
						public int compareByName(UCurrencyNameValue a2, UCurrencyNameValue b2) {
							return a2.getName().compareToIgnoreCase(b2.getName());
						}
					});
				}

			}
		} catch (Exception ex) {
		}
		// A missing or empty json, or a failure before the list is created, still leaves an empty
		// list cached rather than null.
		if (currencies == null) {
			currencies = new ArrayList<UCurrencyNameValue>();
		}
		return currencies;
	}


	/**
	 * Parses jsonCategoryGroups once and caches the groups. Privacy user group ids are resolved
	 * through findUserGroup, which loads the user groups if needed; the resolved groups are the
	 * same objects held in the user group list, not copies. Member entries get only an id, a type
	 * id and a name, and their value objects stay null until materializeJson or restoreState
	 * copies them from the categories.
	 */
	public ArrayList<UCategoryGroup> loadCategoryGroups() {
		if (categoryGroups != null) {
			return categoryGroups;
		}
		try {
			Gson gson = new Gson();
			if( jsonCategoryGroups != null && !jsonCategoryGroups.isEmpty() ) {
				ArrayList<Map<String,Object>> vList = gson.fromJson(jsonCategoryGroups,ArrayList.class);
				// The list is stored before the loop, so an exception in a later entry keeps the
				// groups already added while the outer catch ends the parse.
				categoryGroups = new ArrayList<UCategoryGroup>();
				for (Map<String,Object> tb : vList  ) {
					UCategoryGroup cg = new UCategoryGroup();
					cg.setCategoryGroupId(((Double)tb.get("category_group_id")).intValue());
					cg.setCategoryGroupName((String)tb.get("category_group_name"));
					cg.setPrivacyTypeId(((Double)tb.get("privacy_type_id")).intValue());
					cg.setPrivacyTypeName((String)tb.get("privacy_type_name"));
					ArrayList<UCategoryBase> cgValue = new ArrayList<UCategoryBase>();
					ArrayList<Map<String,Object>> category_group_value = (ArrayList<Map<String,Object>>)tb.get("category_group_value");
					ArrayList<Double> privacy_user_group_list = (ArrayList<Double>)tb.get("privacy_user_group_ids");
					if( privacy_user_group_list!=null ) {
						ArrayList<UUserGroup> privacyExclUserGroups = new ArrayList<UUserGroup>();
						// Each resolved group adds the next bit, so the k-th found group sets bit
						// k-1. Example: ids [7, 9, 12] with 9 unknown give groups [7, 12] and a
						// flag of 1 + 2 = 3; unknown ids neither add a group nor use up a bit.
						int pos = 1;
						long selectedIdxFlag = 0;
						for(Double privacy_user_group_id_d : privacy_user_group_list) {
							UUserGroup ug2 = findUserGroup(privacy_user_group_id_d.intValue());
							if( ug2 != null ) {
								privacyExclUserGroups.add(ug2);
								selectedIdxFlag += pos;
								pos <<=1; // bitValue
							}
						}
						cg.setPrivacyUserGroups(privacyExclUserGroups);
						cg.setPrivacyUserGroupsSelectedIdxFlag(selectedIdxFlag);
					}
					// A group without category_group_value throws here and ends the parse through
					// the outer catch.
					for(Map<String,Object> cb : category_group_value) {
						UCategoryBase ucb = new UCategoryBase();
						ucb.setCategoryId(((Double)cb.get("category_id")).intValue());
						ucb.setTypeId(((Double)cb.get("category_type_id")).intValue());
						ucb.setCategoryName((String)cb.get("category_name"));
						cgValue.add(ucb);
					}
					cg.setCategoryGroupValue(cgValue);
					categoryGroups.add(cg);
				}
			}
		} catch (Exception ex) {
		}
		if (categoryGroups == null) {
			categoryGroups = new ArrayList<UCategoryGroup>();
		}
		return categoryGroups;
	}

	/**
	 * Parses jsonUserGroups once and caches the groups with their privacy group links and member
	 * users. Links are resolved only against groups already added, so a reference to a group that
	 * appears later in the json is not found on the first pass. Such groups are rebuilt after
	 * every group exists.
	 */
	public ArrayList<UUserGroup> loadUserGroups() {
		if (userGroups != null) {
			return userGroups;
		}
		try {
			Gson gson = new Gson();
			if ( jsonUserGroups != null && !jsonUserGroups.isEmpty()) {
				ArrayList<Map<String, Object>> vList = gson.fromJson(jsonUserGroups, ArrayList.class);
				// userGroups is set before the loop so that findUserGroup, which calls
				// loadUserGroups, returns this partly built list instead of starting another
				// parse.
				userGroups = new ArrayList<UUserGroup>();
				ArrayList<UUserGroup> anomalies = new ArrayList<UUserGroup>();
				for (Map<String, Object> tb : vList) {
					UUserGroup ug = new UUserGroup();
					ug.setUserGroupId(((Double) tb.get("user_group_id")).intValue());
					ug.setUserGroupName((String) tb.get("user_group_name"));
					ug.setPrivacyTypeId(((Double) tb.get("privacy_type_id")).intValue());
					ug.setPrivacyTypeName((String) tb.get("privacy_type_name"));
					ArrayList<Double> privacy_user_group_list = (ArrayList<Double>) tb.get("privacy_user_group_ids");
					if( privacy_user_group_list!=null ) {
						ArrayList<UUserGroup> privacyExclUserGroups = new ArrayList<UUserGroup>();
						int pos = 1;
						long selectedIdxFlag = 0;
						for(Double privacy_user_group_id_d : privacy_user_group_list) {
							int privacy_user_group_id = privacy_user_group_id_d.intValue();
							UUserGroup ug2;
							// A group may list itself; it is not yet in userGroups, so it is
							// matched directly.
							if( privacy_user_group_id==ug.getUserGroupId()) {
								ug2 = ug;
							}
							else {
								ug2 = findUserGroup(privacy_user_group_id);
							}
							if( ug2 != null ) {
								privacyExclUserGroups.add(ug2);
								selectedIdxFlag += pos;
								pos <<=1; // bitValue
							}
							else { // referenced group not found yet; adjusted after all groups are loaded
								// The group is added here once per unresolved reference, so it may
								// be rebuilt more than once, with the same result each time.
								anomalies.add(ug);
							}
						}
						ug.setPrivacyUserGroups(privacyExclUserGroups);
						ug.setPrivacyUserGroupsSelectedIdxFlag(selectedIdxFlag);
					}
					// Members come from user_group_value, and a group without that key gets an
					// empty member list.
					ArrayList<UUserBase> uList = new ArrayList<UUserBase>();
					ArrayList<Map<String, Object>> user_group_value = (ArrayList<Map<String, Object>>) tb.get("user_group_value");
					if( user_group_value!=null ) {
						for (Map<String, Object> u : user_group_value) {
							int user_id = ((Double) u.get("user_id")).intValue();
							String user_name = (String) u.get("user_name");
							int user_role_id = ((Double) u.get("user_role_id")).intValue();
							String user_role_name = (String) u.get("user_role_name");
							UUserBase u2 = new UUserBase(user_id,user_name,user_role_id,user_role_name);
							uList.add(u2);
						}
					}
					ug.setUserGroupValue(uList);
					userGroups.add(ug);
				}
				// adjust faulty references
				for(UUserGroup anomaly : anomalies) {
					// The raw entry with the anomaly's id is found again in the parsed json, and
					// its links are rebuilt from scratch. Example: group 4 lists [4, 6] and group
					// 6 comes later in the json; the first pass gives [4] with flag 1, and this
					// pass gives [4, 6] with flag 3.
					for (Map<String, Object> tb : vList) {
						int anomly_id = ((Double) tb.get("user_group_id")).intValue();
						if( anomaly.getUserGroupId()==anomly_id ) {
							ArrayList<Double> privacy_user_group_list = (ArrayList<Double>) tb.get("privacy_user_group_ids");
							// Links and flag are cleared first and then rebuilt only from the raw
							// id list, so nothing from the first pass remains.
							anomaly.setPrivacyUserGroups((ArrayList<UUserGroup>)null);
							anomaly.setPrivacyUserGroupsSelectedIdxFlag(0);
							if( privacy_user_group_list!=null ) {
								ArrayList<UUserGroup> privacyExclUserGroups = new ArrayList<UUserGroup>();
								int pos = 1;
								long selectedIdxFlag = 0;
								for(Double privacy_user_group_id_d : privacy_user_group_list) {
									int privacy_user_group_id = privacy_user_group_id_d.intValue();
									UUserGroup ug2=null;
									if( anomaly.getUserGroupId()==privacy_user_group_id) {
										ug2 = anomaly;
									}
									else {
										ug2 = findUserGroup(privacy_user_group_id);
									}
									if( ug2 != null ) {
										privacyExclUserGroups.add(ug2);
										selectedIdxFlag += pos;
										pos <<=1; // bitValue
									}

								}
								anomaly.setPrivacyUserGroups(privacyExclUserGroups);
								anomaly.setPrivacyUserGroupsSelectedIdxFlag(selectedIdxFlag);
							}
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
		if (userGroups == null) {
			userGroups = new ArrayList<UUserGroup>();
		}
		return userGroups;
	}



	/**
	 * Keeps the category list and every category group in step with an edited category. With bAdd
	 * false, the category with the same id is removed and every group holding that id drops it.
	 * With bAdd true, the category list is left as it is and only groups that already hold the id
	 * receive the new value. Nothing happens while categories is not loaded.
	 */
	public void updateCategory(UCategory cat, boolean bAdd) {
		if( categories!=null ) {
			for( UCategory c : categories) {
				if( c.getCategoryId()==cat.getCategoryId() ) {
					if( !bAdd ) {
						// The break right after the removal ends the for-each, which would
						// otherwise throw ConcurrentModificationException on its next step.
						categories.remove(c);
					}
					break;
				}
			}
		}
		else {
			return;
		}
		if(categoryGroups!=null) {
			for( UCategoryGroup cg : categoryGroups ) {
				if( cg.hasCategoryValue(cat.getCategoryId())) {
					if( bAdd ) {
						cg.updateCategory(cat,true);
					}
					else {
						cg.removeCategoryValue(cat.getCategoryId());
					}
				}
			}
		}
	}

	/**
	 * Applies an edited user to the loaded user with the same id: bAdd true copies the data onto
	 * the existing object, and bAdd false removes that object. An id not in the list changes
	 * nothing, and nothing happens while users is not loaded.
	 */
	public void updateUser(UUserBase user, boolean bAdd) {
		if( users!=null ) {
			for( UUserBase u : users) {
				if( u.getUserId()==user.getUserId() ) {
					if( bAdd ) {
						// rebuild the task list from the selected task flags
						if( user.getUserTasks() == null ) {
							// The task list is derived from the tasks field, which must be loaded;
							// every task whose flag shares a bit with the user's flag is included.
							// Example: tasks with flags 1, 2 and 4 and a user flag of 5 give the
							// tasks with flags 1 and 4.
							ArrayList<UTaskBase> uTaskBases = new ArrayList<UTaskBase>();
							long userTasksFlag = user.getUserTasksSelectedIdxFlag();
							for(UTask t : tasks ) {
								if( (t.getTaskFlag() & userTasksFlag)>0) {
									UTaskBase tb = new UTaskBase(t.getTaskId(),t.getTaskName());
									uTaskBases.add(tb);
								}
							}
							user.setUserTasks(uTaskBases);
						}
						u.copyFrom(user);
					}
					else {
						// The removal is followed by the break below, which keeps the for-each
						// from continuing over the changed list.
						users.remove(u);
					}
					break;
				}
			}
		}
	}


	/**
	 * Only removal changes anything: with bAdd false the group with the same id is removed, while
	 * bAdd true just finds the group and stops.
	 */
	public void updateUserGroup(UUserGroup usergroup, boolean bAdd) {
		if( userGroups!=null ) {
			for( UUserGroup ug : userGroups) {
				if( ug.getUserGroupId() == usergroup.getUserGroupId() ) {
					if( !bAdd ) {
						userGroups.remove(ug);
					}
					break;
				}
			}
		}
		else {
			return;
		}
	}


	/**
	 * Removes the group with the same id when bAdd is false; bAdd true leaves the list as it is.
	 */
	public void updateCategoryGroup(UCategoryGroup _cg, boolean bAdd) {
		if(categoryGroups!=null) {
			for( UCategoryGroup cg : categoryGroups ) {
				if( cg.getCategoryGroupId()==_cg.getCategoryGroupId()) {
					if( !bAdd ) {
						// If the removed group was the selection, the selection falls back to 0,
						// which getCategoryBasesJson treats as all enabled categories.
						if( getSelectedCatGroupId() == cg.getCategoryGroupId() ) {
							setSelectedCatGroupId(0);
						}
						categoryGroups.remove(cg);
					}
					break;
				}
			}
		}
		else {
			return;
		}
	}

	/**
	 * Goes through loadCategoryGroups, so the first call may trigger the parse; an unknown id
	 * gives null.
	 */
	public UCategoryGroup getCategoryGroup(int id) {
		try {
			for( UCategoryGroup ucg : loadCategoryGroups() ) {
				if ( ucg.getCategoryGroupId() == id ) {
					return ucg;
				}
			}
		}
		catch(Exception ex) {
		}
		return(null);
	}


	/**
	 * Goes through loadUserGroups, so the first call also triggers the user group parse; during
	 * that parse it sees only the groups already added. Returns the first match or null.
	 */
	private UUserGroup findUserGroup(int user_group_id) {
		try {
			for( UUserGroup tt : loadUserGroups() ) {
				if( tt.getUserGroupId() == user_group_id) {
					return(tt);
				}
			}
			return null;
		}
		catch(Exception ex) {
		}
		return(null);
	}

	/**
	 * Goes through loadTasks, which on its first call also rewrites role_task_flag; returns the
	 * first match or null.
	 */
	public UTask getTask(int task_id) {
		try {
			for( UTask tt : loadTasks() ) {
				if( tt.getTaskId() == task_id) {
					return(tt);
				}
			}
			return null;
		}
		catch(Exception ex) {
		}
		return(null);
	}





	/**
	 * Returns the categories, parsing jsonCategories on the first call. When the list already
	 * exists, as after Gson rebuilt it with map values, each value not yet of its typed class is
	 * converted in place before returning.
	 */
	public ArrayList<UCategory> loadCategories()  {
		if(categories!=null) {
			// convert values that are still parsed json maps into their value objects
			for(UCategory uc : categories) {
				Object _value_object = uc.getValueObject();
				switch(uc.getTypeId()) {
				case 301: {
					// A value already of its typed class is left alone, so repeated calls do not
					// convert it twice.
					if( _value_object!=null && !( _value_object instanceof UDate ) ) {
						parseCategoryValue(uc,(Map<String,Object>)_value_object);
					}
					break;
				}
				case 303: {// text
					try {
						if( _value_object!=null && !( _value_object instanceof UText ) ) {
							parseCategoryValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 304:  { // list
					try {
						if( _value_object!=null && !( _value_object instanceof UList ) ) {
							parseCategoryValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 305:  { // listmulti
					try {
						if( _value_object!=null && !( _value_object instanceof UListMulti ) ) {
							parseCategoryValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 306:  { // ownerlist
					try {
						if( _value_object!=null && !( _value_object instanceof UList ) ) {
							parseCategoryValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 307: { // currency
					try {
						if( _value_object!=null && !( _value_object instanceof UCurrency ) ) {
							parseCategoryValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 308: { // integer
					try {
						// The integer case casts without an instanceof check, so a value that is
						// already a UInteger fails the cast; the catch skips it and the value
						// stays as it is.
						Map<String,Object> value_object = (Map<String,Object>)_value_object;
						if( value_object!=null ) {
							parseCategoryValue(uc,value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 309: { // number
					try {
						if( _value_object!=null && !( _value_object instanceof UDouble ) ) {
							parseCategoryValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				}
			}
			return categories;
		}
		// Reached only while the list is null, so the json is parsed at most once per list.
		try {
			Gson gson = new Gson();
			if ( jsonCategories != null && !jsonCategories.isEmpty() ) {
				ArrayList<Map<String, Object>> vList = gson.fromJson(jsonCategories, ArrayList.class);
				categories = new ArrayList<UCategory>();
				for (Map<String, Object> tb : vList) {
					UCategory uc = new UCategory();
					uc.setCategoryId(((Double) tb.get("category_id")).intValue());
					uc.setCategoryName((String) tb.get("category_name"));
					uc.setTypeId(((Double) tb.get("type_id")).intValue());
					uc.setTypeName((String) tb.get("type_name"));
					uc.setPrivacyTypeId(((Double) tb.get("privacy_type_id")).intValue());
					uc.setPrivacyTypeName((String) tb.get("privacy_type_name"));
					// Values are stored under category_value as a json object, which Gson hands
					// over as a map.
					Map<String, Object> value_object = (Map<String, Object>) tb.get("category_value");
					ArrayList<Double> privacy_user_group_list = (ArrayList<Double>) tb.get("privacy_user_group_ids");
					if( privacy_user_group_list!=null ) {
						// Resolved groups are copied with the UUserGroup copy constructor, so flag
						// changes on a category's groups do not reach the shared user group list.
						// Each found group takes the next bit; for example, ids [3, 8] with both
						// found give a flag of 1 + 2 = 3.
						ArrayList<UUserGroup> privacyUserGroups = new ArrayList<UUserGroup>();
						int pos = 1;
						long selectedIdxFlag = 0;
						for(Double privacy_user_group_id_d : privacy_user_group_list) {
							UUserGroup ug = findUserGroup(privacy_user_group_id_d.intValue());
							if( ug != null ) {
								privacyUserGroups.add(new UUserGroup(ug));
								selectedIdxFlag += pos;
								pos <<=1; // bitValue
							}
						}
						uc.setPrivacyUserGroups(privacyUserGroups);
						uc.setPrivacyUserGroupsSelectedIdxFlag(selectedIdxFlag);
					}
					// Every known type id goes through parseCategoryValue with its own catch, so a
					// date value that fails loses only that value. Type ids without a case are
					// given no value object here.
					switch(uc.getTypeId()) {
					case 301: {
						try {
							parseCategoryValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 303: {
						try {
							parseCategoryValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 304:  {
						try {
							parseCategoryValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 305:  {
						try {
							parseCategoryValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 306:  {
						try {
							parseCategoryValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 307: {
						try {
							parseCategoryValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 308: {
						try {
							parseCategoryValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 309: {
						try {
							parseCategoryValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					}
					// Entries are added even when their value failed to parse.
					categories.add(uc);
				}

				// order by type_id
				Collections.sort(categories, new Comparator() {
								@Override
								public int compare(Object _a, Object _b) {
									UCategory a = (UCategory)_a;
									UCategory b = (UCategory)_b;
									// For ids in this range the subtraction cannot overflow. For
									// example, 309 against 301 gives 8, so 301 sorts first.
									return a.getTypeId()-b.getTypeId();
								}
							});
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
		if (categories == null) {
			categories = new ArrayList<UCategory>();
		}
		return categories;
	}


	private void parseUser(UUserBase usr, Map<String,Object> value_object  ) {
		int user_id = ((Double)value_object.get("user_id")).intValue();
		String user_name = (String)value_object.get("user_name");
		int role_id = ((Double)value_object.get("role_id")).intValue();
		int role_task_flag = ((Double)value_object.get("role_task_flag")).intValue();
		String role_name = (String)value_object.get("role_name");
	}

	/**
	 * Performs the same type-driven conversion as parseCategoryValue for category types. The
	 * currency, integer and number cases also store a display string of the parsed value as the
	 * category type value.
	 */
	private void parseCategoryTypeValue(UCategoryType cat, Map<String,Object> value_object  ) {
		switch( cat.getCategoryTypeId() ) {
		case 301: { // date
			String format = (String)value_object.get("format");
			int ymdInt = ((Double)value_object.get("selected_idx")).intValue();
			ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
			String language = (String)value_object.get("language2");
			String country = (String)value_object.get("country2");
			String yyyyMmDd = (String)value_object.get("yyyyMmDd");
			UDate udate = new UDate(format, values, ymdInt, language, country, yyyyMmDd );
			cat.setValueObject(udate);
			break;
		}
		case 303: { // text
			try {
				String text = (String)value_object.get("v");
				UText utext = new UText(text);
				cat.setValueObject(utext);
			}
			catch(Exception ex) {
			}
			break;
		}
		case 304:  { // list
			try {
				int selectedIdx = ((Double)value_object.get("selected_idx")).intValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UList ulist = new UList(values,selectedIdx);
				cat.setValueObject(ulist);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 305:  { // listmulti
			try {
				long selectedIdxFlag = ((Double)value_object.get("selected_idx_flag")).longValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UListMulti ulm = new UListMulti(values,selectedIdxFlag);
				cat.setValueObject(ulm);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}

		case 306:  { // ownerlist
			try {
				int selectedIdx = ((Double)value_object.get("selected_idx")).intValue();
				ArrayList<String> values = new ArrayList<String>((ArrayList<String>)value_object.get("v"));
				ArrayList<String> labels = new ArrayList<String>();
				UList ulist = new UList(values,selectedIdx);
				cat.setValueObject(ulist);
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 307: { // currency
			try {
				String v = (String)value_object.get("v"); // formatted value
				String acode = (String)value_object.get("acode"); // alphabetic (three letter) currency code
				Double d_ncode = (Double)value_object.get("ncode"); // iso4217 int representation
				Double dmin_unit = (Double)value_object.get("min_unit"); // minimum unit of currency. integer representation. e.g. yen = 1; usd=100;
				String language = (String)value_object.get("language2");
				String country = (String)value_object.get("country2");
				UCurrency uccy = new UCurrency(v,acode,d_ncode.intValue(),dmin_unit.intValue(), language,country);
				cat.setValueObject(uccy);
				// The display string is the currency's formatted amount.
				cat.setCategoryTypeValue(uccy.formatAmount());
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 308: { // integer
			try {
				if( value_object!=null ) {
					String v = (String)value_object.get("v"); // formatted value
					UInteger uint = new UInteger(v);
					cat.setValueObject(uint);
					cat.setCategoryTypeValue(uint.getValue());
				}
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		case 309: { // number
			try {
				String v = (String)value_object.get("v"); // formatted value
				String thou = (String)value_object.get("delim_thou");
				String dec = (String)value_object.get("delim_dec");
				Double mantissa_double = (Double)value_object.get("mantissa");
				String pattern = (String)value_object.get("pattern");
				String language = (String)value_object.get("language2");
				String country = (String)value_object.get("country2");
				UDouble unumber = new UDouble(v,thou,dec,mantissa_double.intValue(),pattern,language,country);
				cat.setValueObject(unumber);
				cat.setCategoryTypeValue(unumber.formatValue());
			}
			catch(Exception ex) {
				ex.getMessage();
			}
			break;
		}
		}
	}


	/**
	 * Returns the category types, parsing jsonCategoryTypes on the first call. An existing list
	 * has its map values converted in place, as in loadCategories.
	 */
	public ArrayList<UCategoryType> loadCategoryTypes()  {
		if(categoryTypes!=null) {
			// convert values that are still parsed json maps into their value objects
			for(UCategoryType uc : categoryTypes) {
				Object _value_object = uc.getValueObject();
				switch(uc.getCategoryTypeId()) {
				case 301: {
					if( !( _value_object instanceof UDate ) ) {
						parseCategoryTypeValue(uc,(Map<String,Object>)_value_object);
					}
					break;
				}
				case 303: {// text
					try {
						if( !( _value_object instanceof UText ) ) {
							parseCategoryTypeValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 304:  { // list
					try {
						if( !( _value_object instanceof UList ) ) {
							parseCategoryTypeValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 305:  { // listmulti
					try {
						if( !( _value_object instanceof UListMulti ) ) {
							parseCategoryTypeValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 306:  { // ownerlist
					try {
						if(  !( _value_object instanceof UList ) ) {
							parseCategoryTypeValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 307: { // currency
					try {
						if( !( _value_object instanceof UCurrency ) ) {
							parseCategoryTypeValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 308: { // integer
					try {
						if( !( _value_object instanceof UInteger ) ) {
							Map<String,Object> value_object = (Map<String,Object>)_value_object;
							if( value_object!=null ) {
								parseCategoryTypeValue(uc,value_object);
							}
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				case 309: { // number
					try {
						if( !( _value_object instanceof UDouble ) ) {
							parseCategoryTypeValue(uc,(Map<String,Object>)_value_object);
						}
					}
					catch(Exception ex) {
						ex.getMessage();
					}
					break;
				}
				}
			}
			return categoryTypes;
		}
		try {
			Gson gson = new Gson();
			if( jsonCategoryTypes!=null && !jsonCategoryTypes.isEmpty() ) {
				ArrayList<Map<String,Object>> vList = gson.fromJson(jsonCategoryTypes, ArrayList.class);
				categoryTypes = new ArrayList<UCategoryType>();
				for (Map<String,Object> tb : vList  ) {
					UCategoryType uc = new UCategoryType();
					uc.setCategoryTypeId(((Double)tb.get("category_type_id")).intValue());
					uc.setCategoryTypeName((String)tb.get("category_type_name"));
					// Category types keep their value under the key value_object, while categories
					// use category_value.
					Map<String,Object> value_object = (Map<String,Object>)tb.get("value_object");
					switch(uc.getCategoryTypeId()) {
					case 301: {
						try {
							parseCategoryTypeValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 303: {
						try {
							parseCategoryTypeValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 304:  {
						try {
							parseCategoryTypeValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 305:  {
						try {
							parseCategoryTypeValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 306:  {
						try {
							parseCategoryTypeValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 307: {
						try {
							parseCategoryTypeValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 308: {
						try {
							parseCategoryTypeValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					case 309: {
						try {
							parseCategoryTypeValue(uc, value_object);
						}
						catch(Exception ex) {
							ex.getMessage();
						}
						break;
					}
					}
					categoryTypes.add(uc);
				}
				// order by type_id
				Collections.sort(categoryTypes, new Comparator() {
							@Override
							public int compare(Object _a, Object _b) {
								UCategoryType a = (UCategoryType)_a;
								UCategoryType b = (UCategoryType)_b;
								// Sorts by category type id ascending, using the same subtraction
								// as the category sort.
								return a.getCategoryTypeId()-b.getCategoryTypeId();
							}
						});
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
		if (categoryTypes == null) {
			categoryTypes = new ArrayList<UCategoryType>();
		}
		return categoryTypes;
	}



	/**
	 * Returns the users, parsing jsonUsers on the first call. Task ids are resolved through
	 * getTask, which loads the tasks, and each user's task flag is the OR of the flags of the
	 * tasks found.
	 */
	public ArrayList<UUserBase> loadUsers() {
		if (users != null) {
			for(UUserBase u : users) {
			}
			return users;
		}
		try {
			Gson gson = new Gson();
			if (jsonUsers != null && !jsonUsers.isEmpty()) {
				ArrayList<Map<String,Object>> vList = gson.fromJson(jsonUsers, ArrayList.class);
				users = new ArrayList<UUserBase>();
				for (Map<String, Object> tb : vList) {
					UUserBase user = new UUserBase();
					ArrayList<Double> local_user_task_ids = (ArrayList<Double>) tb.get("user_task_ids");
					if( local_user_task_ids!=null ) {
						ArrayList<UTaskBase> uTaskBases = new ArrayList<UTaskBase>();
						// Example: task ids 3 and 5 with flags 2 and 8 give a user flag of 10; ids
						// without a matching task are skipped and add nothing.
						long userTasksFlag = 0;
						for(Double id : local_user_task_ids) {
							UTask t = getTask(id.intValue());
							if( t!=null ) {
								UTaskBase tb2 = new UTaskBase(t.getTaskId(),t.getTaskName());
								uTaskBases.add(tb2);
								userTasksFlag |= t.getTaskFlag();
							}
						}
						user.setUserTasks(uTaskBases);
						user.setUserTasksSelectedIdxFlag(userTasksFlag);
					}
					// A user entry missing user_id or role_id throws here and ends the parse
					// through the outer catch, keeping the users added so far.
					user.setUserId(((Double) tb.get("user_id")).intValue());
					user.setUserName((String) tb.get("user_name"));
					user.setRoleId(((Double) tb.get("role_id")).intValue());
					user.setRoleName((String) tb.get("role_name"));
					users.add(user);
				}
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
		if (users == null) {
			users = new ArrayList<UUserBase>();
		}
		return users;
	}

	/**
	 * Returns the tasks, parsing jsonTasks on the first call. That first call also sets
	 * role_task_flag to the OR of all task flags, so flags 1, 2 and 4 give 7, and no task json
	 * gives 0.
	 */
	public ArrayList<UTask> loadTasks()  {
		if(tasks!=null) {
			for(UTask t : tasks) {
			}
			return tasks;
		}
		try {
			Gson gson = new Gson();
			int role_only_flag = 0;
			if (jsonTasks != null && !jsonTasks.isEmpty()) {
				ArrayList<Map<String,Object>> vList = gson.fromJson(jsonTasks, ArrayList.class);
				tasks = new ArrayList<UTask>();
				for (Map<String, Object> tb : vList) {
					UTask task = new UTask();
					task.setTaskId(((Double) tb.get("task_id")).intValue());
					task.setTaskName((String) tb.get("task_name"));
					task.setTaskCode((String) tb.get("task_code"));
					task.setTaskFlag(((Double) tb.get("task_flag")).intValue());
					task.setAllowed(((Double) tb.get("is_allowed")).intValue());
					// Every task contributes its flag, whatever its is_allowed value.
					role_only_flag |= task.getTaskFlag();
					tasks.add(task);
				}
			}
			// Skipped when the parse throws, in which case role_task_flag keeps its previous
			// value.
			this.role_task_flag=role_only_flag;
		} catch (Exception ex) {
			ex.getMessage();
		}
		if (tasks == null) {
			tasks = new ArrayList<UTask>();
		}
		return tasks;
	}


	/**
	 * Returns the roles, parsing jsonRoles on the first call; each role keeps its own task flag.
	 */
	public ArrayList<UUserRole> loadRoles() {
		if(roles!=null) {
			for(UUserRole r : roles) {
			}
			return roles;
		}
		try {
			Gson gson = new Gson();

			if (jsonRoles != null && !jsonRoles.isEmpty()) {
				ArrayList<Map<String,Object>> vList = gson.fromJson(jsonRoles, ArrayList.class);
				roles = new ArrayList<UUserRole>();
				for (Map<String, Object> tb : vList) {
					UUserRole role = new UUserRole();
					role.setRoleId(((Double) tb.get("role_id")).intValue());
					role.setRoleName((String) tb.get("role_name"));
					role.setRoleCode((String) tb.get("role_code"));
					role.setRoleTaskFlag(((Double) tb.get("role_task_flag")).intValue());
					roles.add(role);
				}
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
		if (roles == null) {
			roles = new ArrayList<UUserRole>();
		}
		return roles;
	}
	/**
	 * Returns the privacy types, parsing jsonPrivacyTypes on the first call. Type 2003 is given
	 * the userGroups field as it stands, without loading it, so it holds null when user groups
	 * were not loaded first; getSelectedPrivacyType fills that case with copies.
	 */
	public ArrayList<UPrivacyType> loadPrivacyTypes()  {
		if(privacyTypes!=null) {
			for(UPrivacyType pt : privacyTypes) {
			}
			return privacyTypes;
		}
		try {
			Gson gson = new Gson();
			if (jsonPrivacyTypes != null && !jsonPrivacyTypes.isEmpty()) {
				ArrayList<Map<String,Object>> vList = gson.fromJson(jsonPrivacyTypes,ArrayList.class);
				privacyTypes = new ArrayList<UPrivacyType>();
				for (Map<String,Object> tb : vList  ) {
					UPrivacyType uc = new UPrivacyType();
					int privacy_type_id = ((Double)tb.get("privacy_type_id")).intValue();
					uc.setPrivacyTypeId(privacy_type_id);
					uc.setPrivacyTypeName((String)tb.get("privacy_type_name"));
					switch(uc.getPrivacyTypeId()) {
					case 2003: {
						// The same list object as userGroups is attached, not a copy.
						uc.setUserGroups(userGroups);
						break;
					}
					}
					privacyTypes.add(uc);
				}
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
		if (privacyTypes == null) {
			privacyTypes = new ArrayList<UPrivacyType>();
		}
		return privacyTypes;
	}

	/**
	 * Adds the group to the first privacy type with id 2003. Nothing happens when privacy types
	 * are not loaded or none has that id.
	 */
	public void setPrivacyUserGroup(UUserGroup ug) {
		if(privacyTypes!=null) {
			for(UPrivacyType pt : privacyTypes) {
				if( pt.getPrivacyTypeId()==2003 ) {
					pt.addUserGroup(ug);
					break;
				}
			}

		}
	}

	/**
	 * Removes the group from the first privacy type with id 2003. Nothing happens when privacy
	 * types are not loaded or none has that id.
	 */
	public void removePrivacyUserGroup(UUserGroup ug) {
		if(privacyTypes!=null) {
			for(UPrivacyType pt : privacyTypes) {
				if( pt.getPrivacyTypeId()==2003 ) {
					pt.removeUserGroup(ug);
					break;
				}
			}

		}
	}

	/**
	 * Serializes the whole object with Gson, which skips transient fields. The result holds the
	 * identity fields, the raw and snapshot json strings and the selection ids, but none of the
	 * parsed lists. Returns an empty string on failure.
	 */
	public String toJson6() {
		try {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
		catch(Exception ex) {
			return "";
		}
	}

	/**
	 * Refreshes the categories snapshot from the current list so that restoreState sees later
	 * edits. Returns true also when the list is null, leaving the snapshot unchanged, and returns
	 * false only when Gson throws.
	 */
	public boolean serializeCategories() {
		try {
			Gson gson = new Gson();
			if( categories!=null ) {
				jsonCategoriesV = gson.toJson(categories);
			}
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Works as serializeCategories does, writing the category groups snapshot.
	 */
	public boolean serializeCategoryGroups()  {
		try {
			Gson gson = new Gson();
			if( categoryGroups!=null ) {
				jsonCategoryGroupsV = gson.toJson(categoryGroups);
			}
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Works as serializeCategories does, writing the user groups snapshot.
	 */
	public boolean serializeUserGroups()  {
		try {
			Gson gson = new Gson();
			if( userGroups!=null ) {
				jsonUserGroupsV = gson.toJson(userGroups);
			}
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Works as serializeCategories does, writing the privacy types snapshot.
	 */
	public boolean serializePrivacyTypes()  {
		try {
			Gson gson = new Gson();
			if( privacyTypes!=null ) {
				jsonPrivacyTypesV = gson.toJson(privacyTypes);
			}
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Works as serializeCategories does, writing the currencies snapshot.
	 */
	public boolean serializeCurrencies()  {
		try {
			Gson gson = new Gson();
			if( currencies!=null ) {
				jsonCurrenciesV = gson.toJson(currencies);
			}
			return true;
		} catch (Exception ex) {
		}
		return false;
	}


	/**
	 * True when a categories snapshot exists but the list is missing or empty, as after Java
	 * deserialization drops the transient fields; restoreState rebuilds the list from that
	 * snapshot.
	 */
	public boolean needsCategoryReload() {
		return(
			jsonCategoriesV!= null && !jsonCategoriesV.isEmpty() &&
			(categories==null || categories.size()==0 ));
	}

	/**
	 * Rebuilds every transient list from its json*V snapshot, in an order that matters. Privacy
	 * type 2003 is relinked to the user groups read just before it, and category groups come last
	 * because entries without a value copy it from the categories read before them. A snapshot
	 * that parses to nothing leaves its list null, so the matching load* method can still parse
	 * the raw json later; any exception silently stops the remaining steps.
	 */
	public void restoreState() {
		try {
			Gson gson = new Gson();
			// TypeToken supplies the generic list type so Gson builds the element classes, while
			// the value objects inside them still arrive as Gson maps, hence the parse calls
			// below.
			Type listTypeUserRole = new TypeToken<ArrayList<UUserRole>>(){}.getType();
			roles = gson.fromJson(jsonRolesV,listTypeUserRole);
			Type listTypeTask = new TypeToken<ArrayList<UTask>>(){}.getType();
			tasks = gson.fromJson(jsonTasksV,listTypeTask);
			Type listTypeUser = new TypeToken<ArrayList<UUserBase>>(){}.getType();
			users = gson.fromJson(jsonUsersV,listTypeUser);
			Type listTypeUserGroup = new TypeToken<ArrayList<UUserGroup>>(){}.getType();
			userGroups = gson.fromJson(jsonUserGroupsV,listTypeUserGroup);
			Type listPrivacyType = new TypeToken<ArrayList<UPrivacyType>>(){}.getType();
			privacyTypes = gson.fromJson(jsonPrivacyTypesV,listPrivacyType);
			if(privacyTypes!=null) {
				for(UPrivacyType uc : privacyTypes) {
					// The 2003 type shares the userGroups list object, as it does in
					// loadPrivacyTypes.
					if( uc.getPrivacyTypeId()==2003 ) uc.setUserGroups(userGroups);
				}
			}

			Type listCategoryType = new TypeToken<ArrayList<UCategoryType>>(){}.getType();
			categoryTypes = gson.fromJson(jsonCategoryTypesV,listCategoryType);
			if( categoryTypes!=null) {
				for(UCategoryType uc : categoryTypes) {
					Object value_object = uc.getValueObject();
					if( value_object!=null ) {
						// Converts the map back into the typed value and refreshes the display
						// string.
						parseCategoryTypeValue(uc, (Map<String,Object>)value_object);
					}
				}
			}

			Type listCurrencies = new TypeToken<ArrayList<UCurrencyNameValue>>(){}.getType();
			currencies = gson.fromJson(jsonCurrenciesV,listCurrencies);
			if( currencies!=null) {
				for( UCurrencyNameValue uc : currencies ) {
				}
			}

			Type listCategories = new TypeToken<ArrayList<UCategory>>(){}.getType();
			categories = gson.fromJson(jsonCategoriesV,listCategories);
			if(categories!= null ) {
				for(UCategory uc : categories) {
					Object value_object = uc.getValueObject();
					if( value_object!=null ) {
						// Converts each restored category's map value into its typed object, so
						// the category group step can copy from it.
						parseCategoryValue(uc,(Map<String,Object>)value_object);
					}
				}
			}

			Type listCategoryGroups = new TypeToken<ArrayList<UCategoryGroup>>(){}.getType();
			categoryGroups = gson.fromJson(jsonCategoryGroupsV,listCategoryGroups);
			if( categoryGroups!=null) {
				Iterator<UCategoryGroup>it = categoryGroups.iterator();
				while (it.hasNext()) {
					UCategoryGroup uc = it.next();
					ArrayList<UCategoryBase> ucb_list = uc.getCategoryGroupValue();
					// populate (deep link) each value_object
					for( UCategoryBase tb : ucb_list ) {
						// Entries without a value get a fresh copy of the value of the category
						// with the same id, so editing the group's copy leaves the category alone.
						// Entries whose category is missing, or whose type id has no case, stay
						// empty.
						Object value_object = tb.getValueObject();
						if( value_object==null ) {
							Object cat_value = findCategoryValue(categories,tb.getCategoryId());
							if( cat_value == null ) continue;
							switch(tb.getTypeId()) {
							case 301: { // date
								UDate u =  (UDate)cat_value;
								tb.setValueObject(new UDate(u.getFormat(),u.getValues(),u.getSelectedIdx(),u.getLanguage2(),u.getCountry2(), u.getYyyyMmDd()));
								break;
							}
							case 303: { // text
								UText u =  (UText)cat_value;
								tb.setValueObject(new UText(u.getText()));
								break;
							}
							case 304:  { // list
								UList u =  (UList)cat_value;
								// The list is built without items and then given a new list
								// holding the same strings, so the two lists stay separate.
								UList newUList = new UList(null,u.getSelectedIndex());
								ArrayList<String> newValues = new ArrayList<String>();
								ArrayList<String> values = u.getItems();
								for(String v : values ) {
									newValues.add(v);
								}
								newUList.setItems(newValues);
								tb.setValueObject(newUList);
								break;
							}
							case 305:  { // listmulti
								UListMulti u =  (UListMulti)cat_value;
								UListMulti newUlm = new UListMulti(null,u.getSelectedFlag());
								ArrayList<String> newValues = new ArrayList<String>();
								ArrayList<String> values = u.getItems();
								for(String v : values ) {
									newValues.add(v);
								}
								newUlm.setItems(newValues);
								tb.setValueObject(newUlm);
								break;
							}
							case 306:  { // ownerlist
								UList u =  (UList)cat_value;
								UList newUList = new UList(null,u.getSelectedIndex());
								ArrayList<String> newValues = new ArrayList<String>();
								ArrayList<String> values = u.getItems();
								for(String v : values ) {
									newValues.add(v);
								}
								newUList.setItems(newValues);
								tb.setValueObject(newUList);
								break;
							}
							case 307: { // currency
								UCurrency u =  (UCurrency)cat_value;
								// The copy is built from the formatted amount together with the
								// codes, minimum unit, language and country.
								tb.setValueObject(new UCurrency(u.formatAmount(),u.getAcode(),u.getNcode(),u.getMinUnit(),u.getLanguage(),u.getCountry()));
								break;
							}
							case 308: { // integer
								UInteger u =  (UInteger)cat_value;
								tb.setValueObject(new UInteger(u.getValue()));
								break;
							}
							case 309: { // number
								UDouble u =  (UDouble)cat_value;
								tb.setValueObject(new UDouble(u.getText(),u.getDelimThou(),u.getDelimDec(),u.getMantissa(),u.getPattern(),u.getLanguage2(),u.getCountry2()));
								break;
							}
							}
							// The copied value is already typed, so the map parse below is
							// skipped.
							continue;
						}
						int type_id = tb.getTypeId();
						// A value stored in the snapshot comes back as a Gson map and is converted
						// by type id.
						Map<String,Object> value_object2 = (Map<String,Object>)tb.getValueObject();
						parseBaseValue(tb, value_object2);
					}
				}
			}
		} catch (Exception ex) {
		}
	}


	/**
	 * Parses a json array of category bases, converts each map value into its typed object and
	 * returns the bases keyed by category id. A repeated id keeps the last entry, since put
	 * replaces the earlier one. Null or malformed json, or any exception along the way, gives an
	 * empty table. Example: ids 5, 9 and 5 give a table with two keys, where 5 maps to the third
	 * entry.
	 */
	public static Hashtable<Integer,UCategoryBase> parseCategoryBaseTable(String section_base_jsonv) {
		try {
			Gson gson = new Gson();
			Type listTypeUserBase = new TypeToken<ArrayList<UCategoryBase>>(){}.getType();
			ArrayList<UCategoryBase> cbase_list = gson.fromJson(section_base_jsonv,listTypeUserBase);
			// A date value that fails to parse throws here, and the whole call returns the empty
			// table.
			for(UCategoryBase u : cbase_list) {
				// return the rendered object form
				Map<String,Object> value_object = (Map<String,Object>)u.getValueObject();
				if(value_object!=null ) {
					parseBaseValue(u,value_object);
				}
			}
			// transcode to hashable (keyed) result
			Hashtable<Integer,UCategoryBase> baseMap = new Hashtable<Integer,UCategoryBase>();
			for(UCategoryBase u : cbase_list ) {
				baseMap.put(u.getCategoryId(), u);
			}
			return baseMap;
		}
		catch(Exception e) {
		}
		return new Hashtable<Integer,UCategoryBase>();
	}


	/**
	 * Parses each raw json list, stores its serialized form in the matching
	 * json*V field, reloads the list from that form and clears the raw json.
	 */
	@SuppressWarnings("unchecked")
	public void materializeJson() {
		// Runs the lists in dependency order. Tasks come before users, which resolve task ids;
		// user groups come before privacy types, categories and category groups, which link or
		// resolve them; categories come before category groups, which copy their values. Each list
		// goes through a Gson round trip, so the list kept afterwards is a fresh copy whose value
		// objects are maps again and must be reparsed. Any exception stops the remaining steps.
		try {
		Gson gson = new Gson();
		if ( jsonRoles != null &&  !jsonRoles.isEmpty() ) {
			// loadRoles returns an already loaded list unchanged, so the raw json is parsed only
			// while the list is still null.
			roles = loadRoles();
			jsonRolesV = gson.toJson(roles);
			Type listType = new TypeToken<ArrayList<UUserRole>>(){}.getType();
			roles = gson.fromJson(jsonRolesV,listType);
			jsonRoles = null;
		}
		if ( jsonTasks != null &&  !jsonTasks.isEmpty() ) {
			tasks = loadTasks();
			jsonTasksV = gson.toJson(tasks);
			Type listType = new TypeToken<ArrayList<UTask>>(){}.getType();
			tasks = gson.fromJson(jsonTasksV,listType);
			jsonTasks = null;
		}
		if ( jsonUsers != null &&  !jsonUsers.isEmpty() ) {
			users = loadUsers();
			jsonUsersV = gson.toJson(users);
			Type listType = new TypeToken<ArrayList<UUserBase>>(){}.getType();
			ArrayList<UUserBase> users2 = gson.fromJson(jsonUsersV,listType);
			if( users2!=null ) for(UUserBase u : users2) {
			}
			users = users2;
			jsonUsers = null;
		}
		if ( jsonUserGroups != null &&  !jsonUserGroups.isEmpty() ) {
			userGroups = loadUserGroups();
			jsonUserGroupsV = gson.toJson(userGroups);
			Type listType = new TypeToken<ArrayList<UUserGroup>>(){}.getType();
			ArrayList<UUserGroup> list = gson.fromJson(jsonUserGroupsV,listType);
			if( list!=null ) for(UUserGroup u : list) {
			}
			userGroups = list;
			jsonUserGroups = null;
		}
		if ( jsonPrivacyTypes != null &&  !jsonPrivacyTypes.isEmpty() ) {
			privacyTypes = loadPrivacyTypes();
			jsonPrivacyTypesV = gson.toJson(privacyTypes);
			Type listType = new TypeToken<ArrayList<UPrivacyType>>(){}.getType();
			ArrayList<UPrivacyType> list = gson.fromJson(jsonPrivacyTypesV,listType);
			if( list!=null ) for(UPrivacyType u : list) {
				// The round-tripped 2003 type is pointed at the current userGroups list, so both
				// share one list object again.
				if( u.getPrivacyTypeId()==2003) {
					u.setUserGroups(userGroups);
				}
			}
			privacyTypes = list;
			jsonPrivacyTypes = null;
		}
		if ( jsonCategoryTypes != null &&  !jsonCategoryTypes.isEmpty() ) {
			categoryTypes = loadCategoryTypes();
			jsonCategoryTypesV=gson.toJson(categoryTypes);
			Type listType = new TypeToken<ArrayList<UCategoryType>>(){}.getType();
			ArrayList<UCategoryType> list2 = gson.fromJson(jsonCategoryTypesV,listType);
			if( list2!=null ) for(UCategoryType u : list2) {
				Object u_obj = u.getValueObject();
				if( u_obj != null ) {
					// Round-tripped values are maps again and are converted back, display string
					// included.
					parseCategoryTypeValue(u, (Map<String,Object>)u_obj);
				}
			}
			categoryTypes = list2;
			jsonPrivacyTypes = null;
		}
		if ( jsonCurrencies != null && !jsonCurrencies.isEmpty() ) {
			currencies = loadCurrencies();
			jsonCurrenciesV=gson.toJson(currencies);
			Type listType = new TypeToken<ArrayList<UCurrencyNameValue>>(){}.getType();
			ArrayList<UCurrencyNameValue> list2 = gson.fromJson(jsonCurrenciesV,listType);
			if( list2!=null ) for(UCurrencyNameValue u : list2) {
			}
			currencies = list2;
			jsonCurrencies = null;
		}
		if ( jsonCategories != null && !jsonCategories.isEmpty() ) {
			categories = loadCategories();
			jsonCategoriesV=gson.toJson(categories);
			Type listType = new TypeToken<ArrayList<UCategory>>(){}.getType();
			ArrayList<UCategory> list2 = gson.fromJson(jsonCategoriesV,listType);
			if( list2!=null ) for(UCategory u : list2) {
				Object u_obj = u.getValueObject();
				if( u_obj != null ) {
					// Converts the values back so the category group step below can copy from
					// typed values.
					parseCategoryValue(u, (Map<String,Object>)u_obj);
				}
			}
			categories = list2;
			jsonCategories = null;
		}
		if ( jsonCategoryGroups != null && !jsonCategoryGroups.isEmpty() ) {
			categoryGroups = loadCategoryGroups();
			jsonCategoryGroupsV = gson.toJson(categoryGroups);
			Type listType = new TypeToken<ArrayList<UCategoryGroup>>(){}.getType();
			ArrayList<UCategoryGroup> list2 = gson.fromJson(jsonCategoryGroupsV,listType);
			if( list2!=null ) for(UCategoryGroup u : list2) {
				ArrayList<UCategoryBase> section_base = u.getCategoryGroupValue();
				// Entries built by loadCategoryGroups have no value, so each gets a copy of its
				// category's value, while entries that already hold a value are left as they are.
				// Each entry has its own catch, so one failing copy does not stop the rest.
				for( UCategoryBase ucb : section_base ) {
					try {
						Object value_object = ucb.getValueObject();
						if( value_object==null ) {
							// categories is the list rebuilt above when categories were part of
							// this run; an entry whose category is missing stays empty.
							Object cat_value = findCategoryValue(categories,ucb.getCategoryId());
							if( cat_value == null ) continue;
							switch(ucb.getTypeId()) {
							case 301: { // date
								UDate u2 =  (UDate)cat_value;
								ucb.setValueObject(new UDate(u2.getFormat(),u2.getValues(),u2.getSelectedIdx(),u2.getLanguage2(),u2.getCountry2(), u2.getYyyyMmDd()));
								break;
							}
							case 303: { // text
								UText u2 =  (UText)cat_value;
								ucb.setValueObject(new UText(u2.getText()));
								break;
							}
							case 304:  { // list
								UList u2 =  (UList)cat_value;
								// Items are copied into a separate list, as in restoreState.
								UList newUList = new UList(null,u2.getSelectedIndex());
								ArrayList<String> newValues = new ArrayList<String>();
								ArrayList<String> values = u2.getItems();
								for(String v : values ) {
									newValues.add(v);
								}
								newUList.setItems(newValues);
								ucb.setValueObject(newUList);
								break;
							}
							case 305:  { // listmulti
								UListMulti u2 =  (UListMulti)cat_value;
								UListMulti ulm = new UListMulti(null,u2.getSelectedFlag());
								ArrayList<String> newValues = new ArrayList<String>();
								ArrayList<String> values = u2.getItems();
								for(String v : values ) {
									newValues.add(v);
								}
								ulm.setItems(newValues);
								ucb.setValueObject(ulm);
								break;
							}
							case 306:  { // ownerlist
								UList u2 =  (UList)cat_value;
								UList newUList = new UList(null,u2.getSelectedIndex());
								ArrayList<String> newValues = new ArrayList<String>();
								ArrayList<String> values = u2.getItems();
								for(String v : values ) {
									newValues.add(v);
								}
								newUList.setItems(newValues);
								ucb.setValueObject(newUList);
								break;
							}
							case 307: { // currency
								UCurrency u2 =  (UCurrency)cat_value;
								ucb.setValueObject(new UCurrency(u2.formatAmount(),u2.getAcode(),u2.getNcode(),u2.getMinUnit(),u2.getLanguage(),u2.getCountry()));
								break;
							}
							case 308: { // integer
								UInteger u2 =  (UInteger)cat_value;
								ucb.setValueObject(new UInteger(u2.getValue()));
								break;
							}
							case 309: { // number
								UDouble u2 =  (UDouble)cat_value;
								ucb.setValueObject(new UDouble(u2.getText(),u2.getDelimThou(),u2.getDelimDec(),u2.getMantissa(),u2.getPattern(),u2.getLanguage2(),u2.getCountry2()));
								break;
							}
						}
							continue;
						}
					}
					catch(Exception e) {
						e.getMessage();
					}
				}

			}
			categoryGroups = list2;
			jsonCategoryGroups = null;
		}
		}
		catch(Exception ex) {
			ex.getMessage();
		}
	}

	/**
	 * Returns the value object of the first category with the given id, or null; the caller casts
	 * it by the entry's type id.
	 */
	private Object findCategoryValue(ArrayList<UCategory> categories, int category_id) {
		for(UCategory u : categories) {
			if(u.getCategoryId()==category_id) {
				return(u.getValueObject());
			}
		}
		return null;
	}

	/**
	 * Identity fields are plain values read and written through the accessors, and toJson6
	 * includes them.
	 */
	private String db_guid = "";

	private int id = 0;
	private String name = "";
	private String pwd = "";
	private String pwd_hash_salt = "";
	private String pwd_salt = "";
	private String locale = "";
	/**
	 * These defaults are used by the no-argument constructor; role_task_flag is overwritten by the
	 * first task parse in loadTasks.
	 */
	private Integer role_id = 1;
	private Integer role_task_flag = 0;
	private String message = "";
	private String ip_address = "";

	/**
	 * Each reference list uses three fields: the raw json as received, the json*V snapshot written
	 * by materializeJson or serialize*, and the transient parsed list. Only the two strings
	 * survive Gson or Java serialization; load* rebuilds the list from the raw json and
	 * restoreState rebuilds it from the snapshot.
	 */
	private String jsonCategoryTypes = "";
	private String jsonCategoryTypesV = "";
	transient private ArrayList<UCategoryType> categoryTypes;

	private String jsonCategories = "";
	private String jsonCategoriesV = "";
	transient private ArrayList<UCategory> categories;

	private String jsonCategoryGroups = "";
	private String jsonCategoryGroupsV = "";
	transient private ArrayList<UCategoryGroup> categoryGroups;

	// fields exempted from transient and NOT grouped with json* forms.
	private int selected_cat_group_id = 0;

	private String jsonRoles = "";
	private String jsonRolesV = "";
	transient private ArrayList<UUserRole> roles;

	private String jsonUsers = "";
	private String jsonUsersV = "";
	transient private ArrayList<UUserBase> users;

	private String jsonUserGroups = "";
	private String jsonUserGroupsV = "";
	transient private ArrayList<UUserGroup> userGroups;

	// fields exempted from transient and NOT grouped with json* forms.
	private int selected_user_groups_id_flag = 0;

	/**
	 * The parsed tasks feed getTask, loadUsers and updateUser, and their flags are combined into
	 * user and role task flags.
	 */
	private String jsonTasks = "";
	private String jsonTasksV = "";
	transient private ArrayList<UTask> tasks;

	/**
	 * The parsed privacy types may share the userGroups list object through type 2003.
	 */
	private String jsonPrivacyTypes = "";
	private String jsonPrivacyTypesV = "";
	transient private ArrayList<UPrivacyType> privacyTypes;
	/**
	 * Currency entries are sorted by name when parsed from the raw json.
	 */
	private String jsonCurrencies = "";
	private String jsonCurrenciesV = "";
	transient private ArrayList<UCurrencyNameValue> currencies;

	// fields exempted from transient and NOT grouped with json* forms.
	private int selected_file_privacy_type_id = 2002;

	public Integer getRoleId() {
		return role_id;
	}

	public void setRoleId(Integer role_id) {
		this.role_id = role_id;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getPwdHashSalt() {
		return pwd_hash_salt;
	}

	public void setPwdHashSalt(String pwd_hash_salt) {
		this.pwd_hash_salt = pwd_hash_salt;
	}

	public String getPwdSalt() {
		return pwd_salt;
	}

	public void setPwdSalt(String pwd_salt) {
		this.pwd_salt = pwd_salt;
	}

	public String getIpAddress() {
		return ip_address;
	}

	public void setIpAddress(String ip_address) {
		this.ip_address = ip_address;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}


}
