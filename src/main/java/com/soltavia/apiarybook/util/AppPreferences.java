/*
 * Wraps the app's default SharedPreferences file with typed getters and setters, each tied to one
 * fixed key string. A getter supplies its own default when its key is absent. A setter opens a
 * fresh editor, puts one value and commits it, and commit writes synchronously, so the value is on
 * disk before the call returns. A getter and setter for the same setting must spell the key
 * identically, or reads silently fall back to the default. The private get/put helpers at the end
 * do the same work for the members that call them.
 */
package com.soltavia.apiarybook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    /**
     * Resolved once in the constructor; every read and write in this class goes through this one
     * store.
     */
    private SharedPreferences preferences;
    /**
     * Holds only the most recent editor; each setter replaces it before use, so no pending edit
     * carries over between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * The default preferences file is per app, so instances built from any context of the same app
     * read and write the same values.
     */
    public AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //shared preferences

    public long getLocalLastBackup() {
        // Returns 0 until setLocalLastBackup has stored a value, so 0 marks that nothing was
        // recorded yet.
        return getLong("local_last_backup", 0);

    }

    /**
     * Kept as a string; getCurrentApiaryId returns "0", not null, when nothing has been set.
     */
    public void setCurrentApiaryId(String currentApiaryId) {
        // edit() yields a new editor each time, and commit() blocks the calling thread until the
        // file is written.
        editor = preferences.edit();
        editor.putString("current_apiary_id", currentApiaryId);
        editor.commit();
    }
    /**
     * The parameter is a boxed Boolean, and putBoolean takes a primitive, so passing null throws
     * NullPointerException when it is unboxed; the same holds for every Boolean-taking setter
     * here.
     */
    public void setTreatmentsTip(Boolean treatmentsTip) {
        editor = preferences.edit();
        editor.putBoolean("treatments_tip", treatmentsTip);
        editor.commit();
    }
    public void setDashboardTip(Boolean dashboardTip) {
        editor = preferences.edit();
        editor.putBoolean("dashboard_tip", dashboardTip);
        editor.commit();
    }
    /**
     * getUserEmail returns "" until this has been called.
     */
    public void setUserEmail(String userEmail) {
        editor = preferences.edit();
        editor.putString("user_email", userEmail);
        editor.commit();
    }
    /**
     * Falls back to "metric" when no system has been stored.
     */
    public String getMeasurementSystem() {
        return getString("measurement_system", "metric");
    }
    /**
     * Writes "feeding_tip", a separate key from "feedings_tip", which setFeedingsTip and
     * getFeedingsTip use.
     */
    public void setFeedingTip(Boolean feedingTip) {
        editor = preferences.edit();
        editor.putBoolean("feeding_tip", feedingTip);
        editor.commit();
    }
    /**
     * getUserPassword returns "" until this has been called.
     */
    public void setUserPassword(String userPassword) {
        editor = preferences.edit();
        editor.putString("user_password", userPassword);
        editor.commit();
    }
    /**
     * Reads 0 when the count was never written.
     */
    public int getMentors() {
        return getInt("mentors", 0);
    }
    public void setFeedingsTip(Boolean feedingsTip) {
        editor = preferences.edit();
        editor.putBoolean("feedings_tip", feedingsTip);
        editor.commit();
    }
    /**
     * "varroa_mite_tip" is a separate key from "varroa_mites_tip", which getVarroaMitesTip reads.
     */
    public void setVarroaMiteTip(Boolean varroaMiteTip) {
        editor = preferences.edit();
        editor.putBoolean("varroa_mite_tip", varroaMiteTip);
        editor.commit();
    }
    public int getMessages() {
        return getInt("messages", 0);
    }
    /**
     * "harvest_tip" is a separate key from "harvests_tip", which getHarvestsTip reads.
     */
    public void setHarvestTip(Boolean harvestTip) {
        editor = preferences.edit();
        editor.putBoolean("harvest_tip", harvestTip);
        editor.commit();
    }
    public void setVarroaMitesTip(Boolean varroaMitesTip) {
        editor = preferences.edit();
        editor.putBoolean("varroa_mites_tip", varroaMitesTip);
        editor.commit();
    }
    /**
     * Reads "notes_tip"; setNoteTip writes the different key "note_tip", so only setNotesTip
     * changes this result.
     */
    public Boolean getNotesTip() {
        return getBoolean("notes_tip", false);
    }
    public void setHarvestsTip(Boolean harvestsTip) {
        editor = preferences.edit();
        editor.putBoolean("harvests_tip", harvestsTip);
        editor.commit();
    }
    /**
     * "veterinary_check_tip" is a separate key from "veterinary_checks_tip", which
     * getVeterinaryChecksTip reads.
     */
    public void setVeterinaryCheckTip(Boolean veterinaryCheckTip) {
        editor = preferences.edit();
        editor.putBoolean("veterinary_check_tip", veterinaryCheckTip);
        editor.commit();
    }
    public Boolean getNotificationsSet() {
        return getBoolean("notifications_set", false);
    }
    /**
     * "hive_component_tip" is a separate key from "hive_components_tip", which
     * getHiveComponentsTip reads.
     */
    public void setHiveComponentTip(Boolean hiveComponentTip) {
        editor = preferences.edit();
        editor.putBoolean("hive_component_tip", hiveComponentTip);
        editor.commit();
    }
    public void setVeterinaryChecksTip(Boolean veterinaryChecksTip) {
        editor = preferences.edit();
        editor.putBoolean("veterinary_checks_tip", veterinaryChecksTip);
        editor.commit();
    }
    public Boolean getPackageUpgraded() {
        return getBoolean("package_upgraded", false);
    }
    public void setHiveComponentsTip(Boolean hiveComponentsTip) {
        editor = preferences.edit();
        editor.putBoolean("hive_components_tip", hiveComponentsTip);
        editor.commit();
    }
    /**
     * getWeatherOption returns "location" when nothing has been stored.
     */
    public void setWeatherOption(String weatherOption) {
        editor = preferences.edit();
        editor.putString("weather_option", weatherOption);
        editor.commit();
    }
    public Boolean getPastoralTripsTip() {
        return getBoolean("pastoral_trips_tip", false);
    }
    public void setHivesHistoryTip(Boolean hivesHistoryTip) {
        editor = preferences.edit();
        editor.putBoolean("hives_history_tip", hivesHistoryTip);
        editor.commit();
    }
    /**
     * Takes a primitive boolean, so unlike the Boolean-taking tip setters it cannot receive null.
     */
    public void setWeatherTip(boolean weatherTip) {
        editor = preferences.edit();
        editor.putBoolean("weather_tip", weatherTip);
        editor.commit();
    }
    public int getPosts() {
        return getInt("posts", 0);
    }
    /**
     * "hive_history_tip" is a separate key from "hives_history_tip", which getHivesHistoryTip
     * reads.
     */
    public void setHiveHistoryTip(Boolean hiveHistoryTip) {
        editor = preferences.edit();
        editor.putBoolean("hive_history_tip", hiveHistoryTip);
        editor.commit();
    }
    /**
     * getWeatherUnit defaults to "metric", the same default as the measurement system but under
     * its own key.
     */
    public void setWeatherUnit(String weatherUnit) {
        editor = preferences.edit();
        editor.putString("weather_unit", weatherUnit);
        editor.commit();
    }
    public boolean getProductTourShown() {
        return getBoolean("product_tour_shown", false);
    }
    /**
     * "hive_inspection_tip" is a separate key from "hive_inspections_tip", which
     * getHiveInspectionsTip reads.
     */
    public void setHiveInspectionTip(Boolean hiveInspectionTip) {
        editor = preferences.edit();
        editor.putBoolean("hive_inspection_tip", hiveInspectionTip);
        editor.commit();
    }
    public Boolean getPushNotificationsSet() {
        return getBoolean("push_notifications_set", false);
    }
    public void setHiveInspectionsTip(Boolean hiveInspectionsTip) {
        editor = preferences.edit();
        editor.putBoolean("hive_inspections_tip", hiveInspectionsTip);
        editor.commit();
    }
    public Boolean getQueenHistoriesTip() {
        return getBoolean("queen_histories_tip", false);
    }
    /**
     * The key is "hive_sortby", with no underscore before "by"; getHiveSortBy must use the same
     * spelling and defaults to "hivedate".
     */
    public void setHiveSortBy(String hiveSortBy) {
        editor = preferences.edit();
        editor.putString("hive_sortby", hiveSortBy);
        editor.commit();
    }
    /**
     * Defaults to "queendate" under the key "queen_sortby".
     */
    public String getQueenSortBy() {
        return getString("queen_sortby", "queendate");
    }
    /**
     * "hive_tip" is a separate key from "hives_tip", which getHivesTip reads.
     */
    public void setHiveTip(Boolean hiveTip) {
        editor = preferences.edit();
        editor.putBoolean("hive_tip", hiveTip);
        editor.commit();
    }
    public Boolean getQueensTip() {
        return getBoolean("queens_tip", false);
    }
    public void setHivesTip(Boolean hivesTip) {
        editor = preferences.edit();
        editor.putBoolean("hives_tip", hivesTip);
        editor.commit();
    }
    public boolean getRediscoverTip() {
        return getBoolean("rediscover_tip", false);
    }
    /**
     * Returns "" when no refresh token is stored, so an empty result marks absence.
     */
    public String getRefreshToken() {
        return getString("refresh_token", "");
    }
    public void setInventoriesTip(Boolean inventoriesTip) {
        editor = preferences.edit();
        editor.putBoolean("inventories_tip", inventoriesTip);
        editor.commit();
    }
    public Boolean getReportsTip() {
        return getBoolean("reports_tip", false);
    }
    /**
     * "inventory_tip" is a separate key from "inventories_tip", which getInventoriesTip reads.
     */
    public void setInventoryTip(Boolean inventoryTip) {
        editor = preferences.edit();
        editor.putBoolean("inventory_tip", inventoryTip);
        editor.commit();
    }
    /**
     * "label_tip" is a separate key from "labels_tip", which getLabelsTip reads.
     */
    public void setLabelTip(Boolean labelTip) {
        editor = preferences.edit();
        editor.putBoolean("label_tip", labelTip);
        editor.commit();
    }
    public String getSubscriptionEndDate() {
        return getString("subscription_end_date", "");
    }
    public void setLabelsTip(Boolean labelsTip) {
        editor = preferences.edit();
        editor.putBoolean("labels_tip", labelsTip);
        editor.commit();
    }
    /**
     * Reads 9 until setSubscriptionLimit stores another value.
     */
    public int getSubscriptionLimit() {
        return getInt("subscription_limit", 9);
    }
    /**
     * Goes through the putLong helper, which has the same edit, put and commit effect as the
     * inline setters.
     */
    public void setLocalLastBackup(long localLastBackup) {
        putLong("local_last_backup", localLastBackup);
    }
        /**
         * Returns "" when no status is stored.
         */
        public String getSubscriptionStatus() {
        return getString("subscription_status", "");
    }
    public String getSubscriptionTitle() {
        return getString("subscription_title", "");
    }
    public void setMeasurementSystem(String measurementSystem) {
        editor = preferences.edit();
        editor.putString("measurement_system", measurementSystem);
        editor.commit();
    }
    public Boolean getTeamSet() {
        return getBoolean("team_set", false);
    }
    public void setMentors(int mentors) {
        editor = preferences.edit();
        editor.putInt("mentors", mentors);
        editor.commit();
    }
    public boolean getTimelineTip() {
        return getBoolean("timeline_tip", false);
    }
    public void setMessages(int messages) {
        editor = preferences.edit();
        editor.putInt("messages", messages);
        editor.commit();
    }
    public Boolean getTodosTip() {
        return getBoolean("todos_tip", false);
    }
    public void setNoteTip(Boolean noteTip) {
        editor = preferences.edit();
        editor.putBoolean("note_tip", noteTip);
        editor.commit();
    }
    /**
     * Returns "" when no access token is stored, so an empty result marks absence.
     */
    public String getAccessToken() {
        return getString("access_token", "");
    }
    public Boolean getTreatmentsTip() {
        return getBoolean("treatments_tip", false);
    }
    public void setNotesTip(Boolean notesTip) {
        editor = preferences.edit();
        editor.putBoolean("notes_tip", notesTip);
        editor.commit();
    }
    /**
     * Defaults to true, so this reads true until setApiariesRefresh(false) is called.
     */
    public boolean getApiariesRefresh() {
        return getBoolean("apiaries_refresh", true);
    }
    public String getUserEmail() {
        return getString("user_email", "");
    }
    public void setNotificationsSet(Boolean notificationsSet) {
        editor = preferences.edit();
        editor.putBoolean("notifications_set", notificationsSet);
        editor.commit();
    }
    public Boolean getApiariesTip() {
        return getBoolean("apiaries_tip", false);
    }
    public String getUserPassword() {
        return getString("user_password", "");
    }
    public void setPackageUpgraded(Boolean packageUpgraded) {
        editor = preferences.edit();
        editor.putBoolean("package_upgraded", packageUpgraded);
        editor.commit();
    }
    /**
     * Returns 0 until setAppLastOpen has stored a value.
     */
    public long getAppLastOpen() {
        return getLong("app_last_open", 0);
    }
    public Boolean getVarroaMitesTip() {
        return getBoolean("varroa_mites_tip", false);
    }
    /**
     * "pastoral_trip_tip" is a separate key from "pastoral_trips_tip", which getPastoralTripsTip
     * reads.
     */
    public void setPastoralTripTip(Boolean pastoralTripTip) {
        editor = preferences.edit();
        editor.putBoolean("pastoral_trip_tip", pastoralTripTip);
        editor.commit();
    }
    public Boolean getAppNotUsed() {
        return getBoolean("app_not_used", false);

    }
    public Boolean getVeterinaryChecksTip() {
        return getBoolean("veterinary_checks_tip", false);
    }
    public void setPastoralTripsTip(Boolean pastoralTripsTip) {
        editor = preferences.edit();
        editor.putBoolean("pastoral_trips_tip", pastoralTripsTip);
        editor.commit();
    }
    /**
     * Defaults to "actions" when no option is stored.
     */
    public String getBarcodeOption() {
        return getString("barcode_option", "actions");
    }
    public String getWeatherOption() {
        return getString("weather_option", "location");
    }
    public void setPosts(int posts) {
        editor = preferences.edit();
        editor.putInt("posts", posts);
        editor.commit();
    }
    public Boolean getBarcodeTip() {
        return getBoolean("barcode_tip", false);
    }
    public boolean getWeatherTip() {
        return getBoolean("weather_tip", false);
    }
    public void setProductTourShown(boolean productTourShown) {
        editor = preferences.edit();
        editor.putBoolean("product_tour_shown", productTourShown);
        editor.commit();
    }
    public Boolean getBeehivesTip() {
        return getBoolean("beehives_tip", false);
    }
    public String getWeatherUnit() {
        return getString("weather_unit", "metric");
    }
    public void setPushNotificationsSet(Boolean pushNotificationsSet) {
        editor = preferences.edit();
        editor.putBoolean("push_notifications_set", pushNotificationsSet);
        editor.commit();
    }
    public int getBestPractices() {
        return getInt("best_practices", 0);
    }
    /**
     * Uses the putString helper; a null token is stored through putString as given.
     */
    public void setAccessToken(String accessToken) {
        putString("access_token", accessToken);
    }
    public void setQueenHistoriesTip(Boolean queenHistoriesTip) {
        editor = preferences.edit();
        editor.putBoolean("queen_histories_tip", queenHistoriesTip);
        editor.commit();
    }
    /**
     * Kept as a String with no parsing or checking of its content.
     */
    public void setAccessTokenExpires(String accessTokenExpires) {
        putString("access_token_expires", accessTokenExpires);
    }
    /**
     * "queen_history_tip" is a separate key from "queen_histories_tip", which getQueenHistoriesTip
     * reads.
     */
    public void setQueenHistoryTip(Boolean queenHistoryTip) {
        editor = preferences.edit();
        editor.putBoolean("queen_history_tip", queenHistoryTip);
        editor.commit();
    }
    public Boolean getCloudInSync() {
        return getBoolean("cloud_in_sync", false);
    }
    public void setApiariesRefresh(boolean apiariesRefresh) {
        editor = preferences.edit();
        editor.putBoolean("apiaries_refresh", apiariesRefresh);
        editor.commit();
    }
    public void setQueenSortBy(String queenSortBy) {
        editor = preferences.edit();
        editor.putString("queen_sortby", queenSortBy);
        editor.commit();
    }
    /**
     * Defaults to true, so this reads true until setCloudInitialLoad(false) is called.
     */
    public Boolean getCloudInitialLoad() {
        return getBoolean("cloud_initial_load", true);
    }
    public void setApiariesTip(Boolean apiariesTip) {
        editor = preferences.edit();
        editor.putBoolean("apiaries_tip", apiariesTip);
        editor.commit();
    }
    /**
     * "queen_tip" is a separate key from "queens_tip", which getQueensTip reads.
     */
    public void setQueenTip(Boolean queenTip) {
        editor = preferences.edit();
        editor.putBoolean("queen_tip", queenTip);
        editor.commit();
    }
    /**
     * Returns 0 until setCloudLastBackup has stored a value.
     */
    public long getCloudLastBackup() {
        return getLong("cloud_last_backup", 0);
    }
    /**
     * "apiary_tip" is a separate key from "apiaries_tip", which getApiariesTip reads.
     */
    public void setApiaryTip(Boolean apiaryTip) {
        editor = preferences.edit();
        editor.putBoolean("apiary_tip", apiaryTip);
        editor.commit();
    }
    public void setQueensTip(Boolean queensTip) {
        editor = preferences.edit();
        editor.putBoolean("queens_tip", queensTip);
        editor.commit();
    }
    /**
     * Returns 0 until setCloudLastSync has stored a value.
     */
    public long getCloudLastSync() {
        return getLong("cloud_last_sync", 0);
    }
    public void setAppLastOpen(long appLastOpen) {
        putLong("app_last_open", appLastOpen);
    }
    public void setRediscoverTip(boolean rediscoverTip) {
        editor = preferences.edit();
        editor.putBoolean("rediscover_tip", rediscoverTip);
        editor.commit();
    }
    /**
     * Defaults to "All" when no country filter is stored.
     */
    public String getCountryOption() {
        return getString("country_option", "All");
    }
    public void setAppNotUsed(Boolean appNotUsed) {
        editor = preferences.edit();
        editor.putBoolean("app_not_used", appNotUsed);
        editor.commit();
    }
    public void setRefreshToken(String refreshToken) {
        editor = preferences.edit();
        editor.putString("refresh_token", refreshToken);
        editor.commit();
    }
    public String getCurrentApiaryId() {
        return getString("current_apiary_id", "0");
    }
    public void setBarcodeOption(String barcodeOption) {
        putString("barcode_option", barcodeOption);
    }
    public void setReportsTip(Boolean reportsTip) {
        editor = preferences.edit();
        editor.putBoolean("reports_tip", reportsTip);
        editor.commit();
    }
    public Boolean getFeedingsTip() {
        return getBoolean("feedings_tip", false);
    }
    /**
     * Routed through putBoolean; the Boolean argument is unboxed at this call, so null throws
     * here.
     */
    public void setBarcodeTip(Boolean barcodeTip) {
        putBoolean("barcode_tip", barcodeTip);
    }
    public Boolean getHarvestsTip() {
        return getBoolean("harvests_tip", false);
    }
    /**
     * "beehive_tip" is a separate key from "beehives_tip", which getBeehivesTip reads.
     */
    public void setBeehiveTip(Boolean beehiveTip) {
        editor = preferences.edit();
        editor.putBoolean("beehive_tip", beehiveTip);
        editor.commit();
    }
    /**
     * The end date is stored as opaque text; getSubscriptionEndDate returns "" when unset.
     */
    public void setSubscriptionEndDate(String subscriptionEndDate) {
        editor = preferences.edit();
        editor.putString("subscription_end_date", subscriptionEndDate);
        editor.commit();
    }
    public Boolean getHiveComponentsTip() {
        return getBoolean("hive_components_tip", false);
    }
    public void setBeehivesTip(Boolean beehivesTip) {
        editor = preferences.edit();
        editor.putBoolean("beehives_tip", beehivesTip);
        editor.commit();
    }
    /**
     * Replaces the fallback of 9 that getSubscriptionLimit uses when nothing is stored.
     */
    public void setSubscriptionLimit(int subscriptionLimit) {
        editor = preferences.edit();
        editor.putInt("subscription_limit", subscriptionLimit);
        editor.commit();
    }
    public Boolean getHivesHistoryTip() {
        return getBoolean("hives_history_tip", false);
    }
    public void setBestPractices(int bestPractices) {
        editor = preferences.edit();
        editor.putInt("best_practices", bestPractices);
        editor.commit();
    }
    public void setSubscriptionStatus(String subscriptionStatus) {
        editor = preferences.edit();
        editor.putString("subscription_status", subscriptionStatus);
        editor.commit();
    }
    public Boolean getHiveInspectionsTip() {
        return getBoolean("hive_inspections_tip", false);
    }
    public void setSubscriptionTitle(String subscriptionTitle) {
        editor = preferences.edit();
        editor.putString("subscription_title", subscriptionTitle);
        editor.commit();
    }
    public String getHiveSortBy() {
        return getString("hive_sortby", "hivedate");
    }
    public void setCloudInSync(Boolean cloudInSync) {
        editor = preferences.edit();
        editor.putBoolean("cloud_in_sync", cloudInSync);
        editor.commit();
    }
    public void setTeamSet(Boolean teamSet) {
        editor = preferences.edit();
        editor.putBoolean("team_set", teamSet);
        editor.commit();
    }
    public Boolean getHivesTip() {
        return getBoolean("hives_tip", false);
    }
    public void setCloudInitialLoad(Boolean cloudInitialLoad) {
        editor = preferences.edit();
        editor.putBoolean("cloud_initial_load", cloudInitialLoad);
        editor.commit();

    }
    public void setTimelineTip(boolean timelineTip) {
        editor = preferences.edit();
        editor.putBoolean("timeline_tip", timelineTip);
        editor.commit();

    }
    public void setCloudLastBackup(long cloudLastBackup) {
        putLong("cloud_last_backup", cloudLastBackup);
    }
    public void setTodoTip(Boolean todoTip) {
        editor = preferences.edit();
        editor.putBoolean("todo_tip", todoTip);
        editor.commit();
    }
    public Boolean getInventoriesTip() {
        return getBoolean("inventories_tip", false);
    }
    /**
     * Writes inline rather than through putLong, with the same result.
     */
    public void setCloudLastSync(long cloudLastSync) {
        editor = preferences.edit();
        editor.putLong("cloud_last_sync", cloudLastSync);
        editor.commit();
    }
    public void setTodosTip(Boolean todosTip) {
        editor = preferences.edit();
        editor.putBoolean("todos_tip", todosTip);
        editor.commit();
    }
    public Boolean getLabelsTip() {
        return getBoolean("labels_tip", false);
    }
    public void setCountryOption(String countryOption) {
        putString("country_option", countryOption);
    }
    /**
     * "treatment_tip" is a separate key from "treatments_tip", which getTreatmentsTip reads.
     */
    public void setTreatmentTip(Boolean treatmentTip) {
        editor = preferences.edit();
        editor.putBoolean("treatment_tip", treatmentTip);
        editor.commit();
    }


    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException
     * instead of returning the default; the same applies to the other typed readers below.
     */
    private String getString(String name, String deftValue) {
        return preferences.getString(name, deftValue);
    }
    private int getInt(String name, int deftInt) {
        return preferences.getInt(name, deftInt);
    }
    private long getLong(String name, long deftLong) {
        return preferences.getLong(name, deftLong);
    }
    /**
     * Public, unlike the other helpers, so callers can read any boolean key with a default they
     * choose.
     */
    public boolean getBoolean(String name, boolean deftValue) {
        return preferences.getBoolean(name, deftValue);
    }
    /**
     * Runs the same edit, put and commit sequence as the inline setters, so the value is written
     * before return.
     */
    private void putInt(String name, int value) {
        editor = preferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }
    private void putString(String name, String value) {
        editor = preferences.edit();
        editor.putString(name, value);
        editor.commit();
    }
    private void putLong(String name, long value) {
        editor = preferences.edit();
        editor.putLong(name, value);
        editor.commit();
    }
    private void putBoolean(String name, boolean value) {
        editor = preferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }
}
