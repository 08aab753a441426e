/*
 * Keeps one configuration JSON object, delivered through ___loadConfiguration___, and serves
 * string values from it through the static getValueForKey. initialize must run before
 * ___loadConfiguration___, because that method writes into getInstance(), which is null until
 * initialize stores an instance.
 */
package com.obvara.configurationstorage;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleConfigurationStorage {

    final public static String TAG = "ModuleConfigurationStorage";

    /**
     * Set by the first initialize call and never replaced afterwards; while it is null,
     * getValueForKey returns an empty string.
     */
    private static ModuleConfigurationStorage m_currentInstance;

    /**
     * Replaced as a whole by each ___loadConfiguration___ call, so keys from an earlier
     * configuration are not kept.
     */
    private JSONObject m_configParams;

    static public ModuleConfigurationStorage getInstance() {
        return m_currentInstance;
    }

    public void initialize() {

        if(m_currentInstance == null) {
            m_currentInstance = this;
        }

        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-configurationStorage-module");
    }

    public void ___loadConfiguration___(JSONObject param) {
        // Writes into the shared instance rather than this one, so calling it before initialize
        // has run throws NullPointerException.
        ModuleConfigurationStorage selfInst = getInstance();

        selfInst.m_configParams = param;
    }

    /**
     * Returns an empty string when the key is missing, logging the JSON error, or when no
     * configuration has been delivered yet.
     */
    public static String getValueForKey(String key) {

        String value = "";
        try {

            ModuleConfigurationStorage selfInst = getInstance();
            if (selfInst != null && selfInst.m_configParams != null) {
                value = selfInst.m_configParams.getString(key);
            }

        } catch (JSONException ex) {
            LogWrapper.e(TAG, ex.getMessage());
        }

        return value;
    }

}
