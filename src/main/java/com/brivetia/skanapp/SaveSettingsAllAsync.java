/*
 * Copies the choices from a grouped settings list into each destination's stored settings on a
 * background thread, then refreshes the preview. For each of the action ids 40, 33, 34, 35 and 36
 * it finds that id's position in mActions and walks the child TripletSets at the same position in
 * mChildren. It switches on each child's id to set fields on the CloudParcel from
 * getSettingsPerm_OT, then stores that CloudParcel with saveSettingsPerm_OT. The PDF group also
 * updates static MainActivity fields. onPostExecute then pushes the saved destination states to
 * the preview and, for action id 31, starts a submit; on failure it shows the caught message
 * instead.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class SaveSettingsAllAsync extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = "SaveSettingsAllAsync";
	
	/**
	 * Parallel to mChildren: the action id at position i names the group whose children are
	 * mChildren.get(i). An id absent from this list makes doInBackground skip that destination
	 * entirely.
	 */
	private List<Integer> mActions = null;
	private List<List<TripletSet<Integer, String, Integer>>> mChildren = null;
	private ProgressBar mPB = null;
	private String mErrMsg = null;
	private MainActivity mActivity = null;
	/**
	 * Read only after a successful save; the value 31 makes onPostExecute call onDoSubmit on the
	 * preview.
	 */
	private Integer mActionId = 0;

	/**
	 * The bar is set indeterminate here, before onPreExecute makes it visible.
	 */
	public SaveSettingsAllAsync(ArrayList<Integer> actions,
			List<List<TripletSet<Integer, String, Integer>>> children,
			int actionId, ProgressBar pb, MainActivity activity) {
		mActions = actions;
		mChildren = children;
		mActionId = actionId;
		mPB = pb;
		if (mPB != null){
			mPB.setIndeterminate(true);
		}
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		try{
			CloudParcel cp = null;

			// PDF settings
			Integer pos = getIndex(mActions, 40);
			if (pos >= 0){
				cp = MainActivity.getSettingsPerm_OT(DestinationType.PDF);
				if (cp != null){
					for (TripletSet m : mChildren.get(pos)){
						// getId is unboxed here, so a null id throws and ends the whole run
						// through the catch below; the later sections skip null ids instead.
						int id = Integer.valueOf(m.getId());
						switch(id){
						case 40101:{
							// page size
							Integer idx = m.getSelectedIdx();
							if (idx != null){
								MainActivity.PDF_PAGE_SIZE_ID = idx;
								cp.setField(FieldType.PaperSizeIdx, String.valueOf(idx));
							}
							break;
						}

						case 40001:{
							// color mode
							Integer idx = m.getSelectedIdx();
							m.getSelectedValue();
							if (idx != null){
								MainActivity.PDF_COLOR_MODE = ColorModeType.fromValue(idx);
								cp.setField(FieldType.ColorModeIdx, String.valueOf(idx));
							}
							break;
						}
						case 40301:{
							// OCR
							Triplet t = (Triplet) m.items.get(0);
							Boolean b = t.getFlag();
							cp.setField(FieldType.DoOCR, b ? "true" : "false");
							break;
						}
						case 40201:{
							// keywords
							StringBuilder sb = new StringBuilder();
							// Joins the second value of every selected item with commas. With "a" and "c"
							// selected this builds "a,c,", which is trimmed to "a,c" below.
							for(Object o: m.items){
								Triplet t = (Triplet) o;
								if (t.getFlag()){
									sb.append(String.format("%s%s", 
											t.getSecond(),
											","));
								}
							}
							String s = sb.toString();
							if (s.endsWith(",")){
								s = s.substring(0,s.lastIndexOf(","));
							}
							// With no item selected the keywords become an empty string, which is
							// still stored.
							MainActivity.PDF_KEYWORDS = s;
							cp.setField(FieldType.Keywords, s);

							break;
						}
						default: break;

						}
					}           
					// Stored once per destination, after every child of the group has been
					// applied.
					mActivity.saveSettingsPerm_OT(cp); 
				}
			}

			// Smartphone settings
			pos = getIndex(mActions, 33);
			if (pos >= 0){
				cp =  MainActivity.getSettingsPerm_OT(DestinationType.Smartphone);
				if (cp != null){
					for (TripletSet m : mChildren.get(pos)){
						Integer id = m.getId();
						if (id != null){
							switch(id){
							case 40410:{
								Integer idx = m.getSelectedIdx();
								m.getSelectedValue();
								if (idx != null){
									// idx indexes m.items, and that item's second value must be a String. An
									// empty value keeps the stored folder.
									String val = (String) ((Triplet) m.items.get(idx)).getSecond();
									if (! val.isEmpty()){
										cp.setField(FieldType.Folder, val);
									}
								}
								break;
							}
							case 40401:{
								for(Object o: m.items){
									Triplet t = (Triplet) o;
									// The third value must be a non-null Integer, or unboxing throws and ends
									// the run. Items with any other third value are ignored.
									switch((Integer)t.getThird()){
									case 40802:
										cp.setField(FieldType.IncludeVoiceMail, t.getFlag() ? "true" : "false");
										break;
									case 40801:
										cp.setField(FieldType.Enabled, t.getFlag() ? "true" : "false");
										break;
									case 40803:
										cp.setField(FieldType.Convert2Pdf, t.getFlag() ? "true" : "false");
										break;
									}
								}
								break;
							}
							default: break;
							}
						}
					}           
					mActivity.saveSettingsPerm_OT(cp); 
				}
			}

			// SD card settings
			pos = getIndex(mActions, 34);
			if (pos >= 0){
				cp = MainActivity.getSettingsPerm_OT(DestinationType.SDCard);
				if (cp != null){
					for (TripletSet m : mChildren.get(pos)){
						Integer id = m.getId();
						if (id != null){
							switch(id){
							case 40510:{
								Integer idx = m.getSelectedIdx();
								m.getSelectedValue();
								if (idx != null){
									String val = (String) ((Triplet) m.items.get(idx)).getSecond();
									if (! val.isEmpty()){
										cp.setField(FieldType.Folder, val);
									}
								}
								break;
							}
							case 40501:{
								for(Object o: m.items){
									Triplet t = (Triplet) o;
									switch((Integer)t.getThird()){
									case 40802:
										cp.setField(FieldType.IncludeVoiceMail, t.getFlag() ? "true" : "false");
										break;
									case 40801:
										cp.setField(FieldType.Enabled, t.getFlag() ? "true" : "false");
										break;
									case 40803:
										cp.setField(FieldType.Convert2Pdf, t.getFlag() ? "true" : "false");
										break;
									}
								}
								break;
							}
							default: break;
							}
						}
					}           
					mActivity.saveSettingsPerm_OT(cp); 
				}
			}

			// Email settings
			pos = getIndex(mActions, 35);
			if (pos >= 0){
				cp = MainActivity.getSettingsPerm_OT(DestinationType.Email);
				if (cp != null){
					for (TripletSet m : mChildren.get(pos)){
						Integer id = m.getId();
						if (id != null){
							switch(id){
							case 40610:{
								StringBuilder sb = new StringBuilder();
								for(Object o: m.items){
									Triplet t = (Triplet) o;
									if (t.getFlag()){
										sb.append(String.format("%s%s", 
												t.getSecond(),
												","));
									}
								}
								String s = sb.toString();
								if (s.endsWith(",")){
									s = s.substring(0,s.lastIndexOf(","));
								}
								// Selected items r1 and r2 give "r1,r2"; with none selected an
								// empty string is stored as the recipient list.
								cp.setField(FieldType.EmailTo, s);
								break;
							}
							case 40601:{
								for(Object o: m.items){
									Triplet t = (Triplet) o;
									switch((Integer)t.getThird()){
									case 40802:
										cp.setField(FieldType.IncludeVoiceMail, t.getFlag() ? "true" : "false");
										break;
									case 40801:
										cp.setField(FieldType.Enabled, t.getFlag() ? "true" : "false");
										break;
									case 40803:
										cp.setField(FieldType.Convert2Pdf, t.getFlag() ? "true" : "false");
										break;
									}
								}
								break;
							}
							default: break;
							}
						}
					}           
					mActivity.saveSettingsPerm_OT(cp); 
				}
			}	

			// Computer settings
			pos = getIndex(mActions, 36);
			if (pos >= 0){
				cp = MainActivity.getSettingsPerm_OT(DestinationType.Computer);
				if (cp != null){
					for (TripletSet m : mChildren.get(pos)){
						Integer id = m.getId();
						if (id != null){
							switch(id){
							// Uses the same child id as the Smartphone folder choice; which
							// destination it sets depends only on the group the child sits under.
							case 40410:{
								Integer idx = m.getSelectedIdx();
								m.getSelectedValue();
								if (idx != null){
									String val = (String) ((Triplet) m.items.get(idx)).getSecond();
									if (! val.isEmpty()){
										cp.setField(FieldType.Folder, val);
									}
								}
								break;
							}
							case 40701:{
								for(Object o: m.items){
									Triplet t = (Triplet) o;
									switch((Integer)t.getThird()){
									case 40802:
										cp.setField(FieldType.IncludeVoiceMail, t.getFlag() ? "true" : "false");
										break;
									case 40801:
										cp.setField(FieldType.Enabled, t.getFlag() ? "true" : "false");
										break;
									case 40803:
										cp.setField(FieldType.Convert2Pdf, t.getFlag() ? "true" : "false");
										break;
									}
								}
								break;
							}
							default: break;
							}
						}
					}           
					mActivity.saveSettingsPerm_OT(cp); 
				}
			}	

			// Reached only when every present group was saved without an exception.
			return true;


		} catch (Exception ex){
			// May be null, in which case onPostExecute shows no message.
			mErrMsg = ex.getMessage();
		}

		return false;
	}

	/**
	 * Linear search comparing the boxed values with ==. It returns the first matching position, or
	 * -1 so the caller skips that destination.
	 */
	private Integer getIndex(List<Integer> list, Integer item){
		for(int i=0; i < list.size(); i++){
			if (list.get(i) == item){
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onProgressUpdate(Integer... i) {
		if (mPB != null){
			mPB.setProgress(i[0]);
		}
	}

	@Override
	protected void onPreExecute() {
		if (mPB != null){
			mPB.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Boolean berr) {

		try{
			if (mPB != null){
				mPB.setProgress(0);
				mPB.setVisibility(View.GONE);
			}
			// berr holds the success flag from doInBackground, so this branch runs after a
			// completed save.
			if (berr){
				// the overlay shows the saved destinations, and the next capture is named with their formats
				for (DestinationType type : new DestinationType[] {DestinationType.Smartphone, DestinationType.SDCard, DestinationType.Email, DestinationType.Computer}) {
					CloudParcel cp = MainActivity.getSettingsPerm_OT(type);
					// Computer settings reach the preview only when the activity judges them
					// valid; the other three go through whenever they are stored.
					if (cp != null && (type != DestinationType.Computer || mActivity.isValid(cp))) mActivity.mPreview.setDestinationStatus(cp);
				}
				switch(mActionId){
				case 31:{
					mActivity.mPreview.onDoSubmit();
					break;
				}
				default: break;
				}
			} else {
				if ((mErrMsg != null)){
					mActivity.showMessage(mErrMsg);
				}
			}
		}catch(Exception e){

		}
	}
}
