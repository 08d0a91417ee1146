/*
 * Copies a batch of edited setting groups into stored per-destination CloudParcel records on a
 * background thread. The caller passes two parallel lists: codes.get(i) names a settings section
 * and groups.get(i) holds that section's SettingGroup items. doInBackground looks up sections 41,
 * 34, 35, 36 and 37 in that order, fetches the PDF, Smartphone, SDCard, Email or Computer parcel,
 * writes fields chosen by each group's state code, and saves the parcel through the activity. The
 * first exception ends the run, leaving earlier sections saved, and onPostExecute shows its
 * message or, for mode 32, reloads the preview settings.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class SaveSettingsAllTask extends
        AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "SaveSettingsAllAsync";
    /**
     * Optional; every use checks for null, so the task also runs without a visible bar.
     */
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * codes and groups are read by the same index: a section's position in codes selects its group
     * list in groups, so both must keep the same length and order.
     */
    private List<Integer> codes;
    private List<List<SettingGroup<Integer, String, Integer>>> groups;
    /**
     * Only the value 32 is tested, in onPostExecute, to trigger a preview reload after a
     * successful save.
     */
    private Integer mode = 0;

    /**
     * The lists are stored by reference, not copied, so the caller must not change them while the
     * task runs. The bar is made indeterminate here, before onPreExecute shows it.
     */
    public SaveSettingsAllTask(ArrayList<Integer> codes,
                               List<List<SettingGroup<Integer, String, Integer>>> groups,
                               int mode,
                               ProgressBar progressBar,
                               MainActivity activity) {
        this.codes = codes;
        this.groups = groups;
        this.mode = mode;
        this.progressBar = progressBar;
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
        }
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Integer index;

            // update PDF settings
            index = indexOfCode(this.codes, 41);
            // indexOfCode returns -1 when section 41 is absent, which skips the PDF block
            // entirely; otherwise the group list at the same index is applied.
            if (index >= 0) {
                CloudParcel cloudParcel = MainActivity.getCloudParcel(DestinationType.PDF);
                // A null parcel means no stored PDF settings, in which case nothing in this
                // section is written or saved.
                if (cloudParcel != null) {
                    for (SettingGroup<Integer, String, Integer> item : groups.get(index)) {
                        // The group's state code chooses which PDF field it carries; groups with
                        // any other code fall through untouched.
                        switch (Integer.valueOf(item.getState())) {
                            case 40101:
                                // getStart holds the selected position; it is kept both on the
                                // activity and in the parcel as text, so a selection of 2 stores
                                // PaperSizeIdx "2".
                                Integer paperSize = item.getStart();
                                if (paperSize != null) {
                                    activity.paperSizeIndex = paperSize;
                                    cloudParcel.setField(FieldType.PaperSizeIdx, String.valueOf(paperSize));
                                }
                                break;
                            case 40001:
                                Integer colorMode = item.getStart();
                                item.getEnd();
                                if (colorMode != null) {
                                    // The activity keeps the converted enum while the parcel keeps
                                    // the raw integer as text.
                                    activity.colorMode = ColorModeType.fromValue(colorMode);
                                    cloudParcel.setField(FieldType.ColorModeIdx, String.valueOf(colorMode));
                                }
                                break;
                            case 40201:
                                // Checked items are joined by their second value with a comma
                                // after each: checked "a" and "b" give "a,b,", trimmed below to
                                // "a,b". With none checked the result is "", which still
                                // overwrites the stored keywords.
                                StringBuilder keywords = new StringBuilder();
                                for (SettingItem keyword : item.items) {
                                    if (keyword.getFlag()) {
                                        keywords.append(String.format("%s%s", keyword.getSecond(), ","));
                                    }
                                }
                                String kws = keywords.toString();
                                // A non-empty result always ends with a comma, so lastIndexOf
                                // finds that trailing one and only it is removed.
                                if (kws.endsWith(",")) {
                                    kws = kws.substring(0, kws.lastIndexOf(","));
                                }
                                activity.pdfKeywords = kws;
                                cloudParcel.setField(FieldType.Keywords, kws);
                                break;
                            case 40301:
                                // OCR is driven by the first item's flag alone; an empty item list
                                // throws IndexOutOfBoundsException and aborts the whole task.
                                Boolean enabled = ((SettingItem) item.items.get(0)).getFlag();
                                cloudParcel.setField(FieldType.DoOCR, enabled ? "true" : "false");
                                break;
                        }
                    }
                    // Saved once per section, after all its groups have been applied.
                    activity.saveCloudParcel(cloudParcel);
                }
            }

            // update smartphone destination
            index = indexOfCode(this.codes, 34);
            // Sections 34, 35, 36 and 37 share one pattern: a toggle group whose items are matched
            // by their third value, plus a folder or recipient group.
            if (index >= 0) {
                CloudParcel cloudParcel = MainActivity.getCloudParcel(DestinationType.Smartphone);
                if (cloudParcel != null) {
                    for (SettingGroup<Integer, String, Integer> item : groups.get(index)) {
                        Integer groupSettingCode = item.getState();
                        // Groups without a state code are skipped.
                        if (groupSettingCode != null) {
                            switch (groupSettingCode) {
                                case 40401:
                                    for (SettingItem o : item.items) {
                                        // The item's third value picks the flag: 40801 Enabled,
                                        // 40802 IncludeVoiceMail, 40803 Convert2Pdf, each stored
                                        // as "true" or "false"; other codes are ignored, and a
                                        // null third value throws when the switch unboxes it.
                                        switch ((Integer) o.getThird()) {
                                            case 40801:
                                                cloudParcel.setField(FieldType.Enabled, o.getFlag() ? "true" : "false");
                                                break;
                                            case 40802:
                                                cloudParcel.setField(FieldType.IncludeVoiceMail, o.getFlag() ? "true" : "false");
                                                break;
                                            case 40803:
                                                cloudParcel.setField(FieldType.Convert2Pdf, o.getFlag() ? "true" : "false");
                                                break;
                                        }
                                    }
                                    break;
                                case 40410:
                                    // getStart is the selected row, used as an index into items;
                                    // an index outside the list throws and aborts the task. An
                                    // empty folder name leaves the stored Folder unchanged.
                                    Integer selectedPosition = item.getStart();
                                    item.getEnd();
                                    if (selectedPosition != null) {
                                        String selectedFolder = (String) ((SettingItem) item.items.get(selectedPosition)).getSecond();
                                        if (!selectedFolder.isEmpty()) {
                                            cloudParcel.setField(FieldType.Folder, selectedFolder);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    activity.saveCloudParcel(cloudParcel);
                }
            }

            // update SD card destination
            index = indexOfCode(this.codes, 35);
            // Same as the Smartphone block, with toggle code 40501 and folder code 40510.
            if (index >= 0) {
                CloudParcel cloudParcel = MainActivity.getCloudParcel(DestinationType.SDCard);
                if (cloudParcel != null) {
                    for (SettingGroup<Integer, String, Integer> item : groups.get(index)) {
                        Integer groupSettingCode = item.getState();
                        if (groupSettingCode != null) {
                            switch (groupSettingCode) {
                                case 40501:
                                    for (SettingItem o : item.items) {
                                        switch ((Integer) o.getThird()) {
                                            case 40801:
                                                cloudParcel.setField(FieldType.Enabled, o.getFlag() ? "true" : "false");
                                                break;
                                            case 40802:
                                                cloudParcel.setField(FieldType.IncludeVoiceMail, o.getFlag() ? "true" : "false");
                                                break;
                                            case 40803:
                                                cloudParcel.setField(FieldType.Convert2Pdf, o.getFlag() ? "true" : "false");
                                                break;
                                        }
                                    }
                                    break;
                                case 40510:
                                    Integer selectedPosition = item.getStart();
                                    item.getEnd();
                                    if (selectedPosition != null) {
                                        String selectedFolder = (String) ((SettingItem) item.items.get(selectedPosition)).getSecond();
                                        if (!selectedFolder.isEmpty()) {
                                            cloudParcel.setField(FieldType.Folder, selectedFolder);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    activity.saveCloudParcel(cloudParcel);
                }
            }

            // update email destination
            index = indexOfCode(this.codes, 36);
            // Same toggle handling with code 40601; the second group collects recipients instead
            // of a folder.
            if (index >= 0) {
                CloudParcel cloudParcel = MainActivity.getCloudParcel(DestinationType.Email);
                if (cloudParcel != null) {
                    for (SettingGroup<Integer, String, Integer> item : groups.get(index)) {
                        Integer groupSettingCode = item.getState();
                        if (groupSettingCode != null) {
                            switch (groupSettingCode) {
                                case 40601:
                                    for (SettingItem o : item.items) {
                                        switch ((Integer) o.getThird()) {
                                            case 40801:
                                                cloudParcel.setField(FieldType.Enabled, o.getFlag() ? "true" : "false");
                                                break;
                                            case 40802:
                                                cloudParcel.setField(FieldType.IncludeVoiceMail, o.getFlag() ? "true" : "false");
                                                break;
                                            case 40803:
                                                cloudParcel.setField(FieldType.Convert2Pdf, o.getFlag() ? "true" : "false");
                                                break;
                                        }
                                    }
                                    break;
                                case 40610:
                                    // Checked entries are joined like the PDF keywords: two
                                    // checked entries give "x,y" after the trailing comma is
                                    // removed, and none checked writes an empty EmailTo.
                                    StringBuilder emails = new StringBuilder();
                                    for (SettingItem l : item.items) {
                                        if (l.getFlag()) {
                                            emails.append(String.format("%s%s", l.getSecond(), ","));
                                        }
                                    }
                                    String ems = emails.toString();
                                    if (ems.endsWith(",")) {
                                        ems = ems.substring(0, ems.lastIndexOf(","));
                                    }
                                    cloudParcel.setField(FieldType.EmailTo, ems);
                                    break;
                            }
                        }
                    }
                    activity.saveCloudParcel(cloudParcel);
                }
            }

            // update computer destination
            index = indexOfCode(this.codes, 37);
            // The toggle group uses 40701, while the folder group is matched by 40410, the same
            // code the Smartphone section uses.
            if (index >= 0) {
                CloudParcel cloudParcel = MainActivity.getCloudParcel(DestinationType.Computer);
                if (cloudParcel != null) {
                    for (SettingGroup<Integer, String, Integer> item : groups.get(index)) {
                        Integer groupSettingCode = item.getState();
                        if (groupSettingCode != null) {
                            switch (groupSettingCode) {
                                case 40701:
                                    for (SettingItem o : item.items) {
                                        switch ((Integer) o.getThird()) {
                                            case 40801:
                                                cloudParcel.setField(FieldType.Enabled, o.getFlag() ? "true" : "false");
                                                break;
                                            case 40802:
                                                cloudParcel.setField(FieldType.IncludeVoiceMail, o.getFlag() ? "true" : "false");
                                                break;
                                            case 40803:
                                                cloudParcel.setField(FieldType.Convert2Pdf, o.getFlag() ? "true" : "false");
                                                break;
                                        }
                                    }
                                    break;
                                case 40410:
                                    Integer selectedPosition = item.getStart();
                                    item.getEnd();
                                    if (selectedPosition != null) {
                                        String selectedFolder = (String) ((SettingItem) item.items.get(selectedPosition)).getSecond();
                                        if (!selectedFolder.isEmpty()) {
                                            cloudParcel.setField(FieldType.Folder, selectedFolder);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    activity.saveCloudParcel(cloudParcel);
                }
            }

            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Returns the first position whose element is the same Integer object as code, or -1. Because
     * == compares references, it matches by value only for autoboxed values in the cached range
     * -128 to 127, which covers the section codes 34 to 41 used above.
     */
    private Integer indexOfCode(List<Integer> codes, Integer code) {
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i) == code) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the bar is visible for the whole save.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread: the bar is reset and hidden whatever the outcome, a failure with
        // a null message shows nothing, and any exception raised here, such as from a null preview
        // fragment, is discarded.
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            if (result) {
                // mode 32 asks the preview fragment to reload; other modes only hide the bar.
                if (mode == 32) {
                    activity.previewFragment.reloadSettings();
                }
            } else {
                if (errorMessage != null) {
                    activity.showMessage(errorMessage);
                }
            }
        } catch (Exception e) {
        }
    }

}
