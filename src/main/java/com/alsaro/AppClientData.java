package com.alsaro;

import com.alsaro.data.ClientData;
import com.alsaro.util.AppUtil;

/**
 * Client data with the user's fax number added to the shared settings.
 */
class AppClientData extends ClientData {
    // user personalization
    String userFax;

    @Override
    public ClientData fromJson(String json) {
        try {
            return AppUtil.createGson().fromJson(json, AppClientData.class);
        }catch (Exception ex){
            // A parse failure returns null, so callers must check for it.
            AppLogger.logError(ClientData.class, "Unable to parse ClientData json: " + json, ex);
            return null;
        }
    }

    @Override
    public void saveToSettings() {
        FaxApp.getInstance().fromFaxPref.updateString(userFax);
        super.saveToSettings();
        // Sets the current fax job again, with the sender just saved, so the pref is rewritten
        // after the base settings are saved.
        FaxApp.getInstance().currentFaxJob.updateJob(FaxApp.getInstance().currentFaxJob.getJob().withUpdatedSender());
    }

    @Override
    public String toJson() {
        return AppUtil.createGson().toJson(this);
    }

    @Override
    public ClientData loadFromSettings() {
        // Reads the fax number before the base class loads the rest of the settings.
        userFax = FaxApp.getInstance().fromFaxPref.getString();
        super.loadFromSettings();
        return this;
    }
}
