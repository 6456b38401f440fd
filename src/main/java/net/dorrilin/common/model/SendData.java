/*
 * Holds the options for a batch about to be sent and turns them into the JSON options object for
 * the request. Each new instance copies its values from a shared default, which setDefaultData
 * builds from server JSON and saves to a private file that getDefaultData reads back lazily.
 * Static getters read language, permission, priority and feature settings through SettingsManager
 * on first use and cache them for the process, and the setters write the store and the cache
 * together. Start and end times are kept in the batch's timezone, and the blackout checks compare
 * them with a daily window that BlackoutTime builds from stored settings.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model class holding data about a batch being sent
 */
public class SendData implements Serializable, Cloneable {

    /**
     * Null means the value has not yet been read from SettingsManager; the first getter call loads
     * it and later calls reuse the cached value.
     */
    private static Boolean translateEnabled = null;
    private static Boolean ignoreBlackoutEnabled = null;
    private static String defaultLanguage = null;
    /**
     * Raw language list as stored under Setting.BatchLanguages; languageMap is derived from it and
     * is reset whenever this is replaced.
     */
    private static JSONArray languages;
    private static HashMap<String, JSONObject> languageMap;

    private static JSONObject permissions;

    /**
     * Loaded once from settings; no method in this class replaces or clears it, so it keeps its
     * first loaded value for the life of the process.
     */
    private static JSONArray priorityOptions;

    /**
     * Template that every new instance copies in its constructor; setDefaultData replaces it, and
     * getDefaultData restores it from disk when it is null.
     */
    private static SendData defaultData;

    /**
     * Both times are normalised on set to the batch timezone with seconds and milliseconds
     * cleared.
     */
    private DateTime startDateTime, endDateTime;
    private Boolean translate, deliverToAll;
    private String timezone;
    private Integer priority, category;
    /**
     * Emergency values are kept apart from the normal ones so that useEmergencySettings can swap
     * them into priority, deliverToAll and category.
     */
    private Boolean emergencyDeliverToAll;
    private Integer emergencyCategory, emergencyPriority;
    private Boolean ignoreBlackout;
    /**
     * Only read by getOptions, where it is sent as "deliverToParents".
     */
    private Boolean sendToParents = false;
    private Boolean sendImmediately = false;
    private Integer id;
    private Organization organization;
    /**
     * Language ids sent as autoTranslateLanguageIDs; an empty set leaves that key out of the
     * options.
     */
    private HashSet<String> selectedLanguages = new HashSet<String>();

    public SendData() {
        // Without a loaded default every field except the two preset flags and id stays null.
        // selectedLanguages is assigned the default's own set, not a copy, so adding to it here
        // changes the default too.
        if (defaultData != null) {
            startDateTime = SendData.defaultData.startDateTime;
            endDateTime = SendData.defaultData.endDateTime;
            translate = SendData.defaultData.translate;
            deliverToAll = SendData.defaultData.deliverToAll;
            timezone = SendData.defaultData.timezone;
            priority = SendData.defaultData.priority;
            category = SendData.defaultData.category;
            emergencyDeliverToAll = SendData.defaultData.emergencyDeliverToAll;
            emergencyCategory = SendData.defaultData.emergencyCategory;
            emergencyPriority = SendData.defaultData.emergencyPriority;
            sendImmediately = SendData.defaultData.sendImmediately;
            // Always starts false, whatever the default holds; useEmergencySettings may later turn
            // it on.
            ignoreBlackout = false;
            selectedLanguages = SendData.defaultData.selectedLanguages;
        }
        // -1 marks a batch that has not been given a server id yet.
        id = -1;
    }

    public JSONObject getOptions() {
        // Collects the options in a map first and wraps it in a JSONObject at the end.
        Map<String, Object> options = new HashMap<>();

        // Both dates are formatted in the batch's own timezone, so the sent strings show the local
        // wall-clock time of that zone.
        options.put("endDateTime", DateUtil.formatDateTime(endDateTime, DateUtil.DATE_TIME_PATTERN, getDateTimeZone()));
        options.put("autoTranslate", translate);
        options.put("deliverToParents", sendToParents);
        options.put("startDateTime", DateUtil.formatDateTime(startDateTime, DateUtil.DATE_TIME_PATTERN, getDateTimeZone()));
        options.put("priority", priority);
        options.put("ignoreBlackouts", ignoreBlackout);
        options.put("category", category);
        options.put("deliverToAll", deliverToAll);
        options.put("sendImmediately", sendImmediately);
        // Language ids are only included when some were chosen, so an empty selection sends no
        // autoTranslateLanguageIDs key.
        if (!selectedLanguages.isEmpty()) {
            options.put("autoTranslateLanguageIDs", selectedLanguages);
        }

        return new JSONObject(options);
    }

    /**
     * Each of the batch's own fields is compared with the default data's, through reflection.
     */
    public boolean isDefault() {
        // Static fields are skipped because they are shared by every instance; the loop stops at
        // the first instance field whose value differs from the default's.
        boolean isDefault = true;
        for (Field f : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                // Objects.equals treats two nulls as equal, so a field left unset in both objects
                // still counts as default.
                isDefault = Objects.equals(f.get(this), f.get(defaultData));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (!isDefault) {
                break;
            }
        }
        return isDefault;
    }

    public DateTime getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(DateTime endDateTime) {
        // Converts to the batch timezone and drops seconds, so 10:15:42 becomes 10:15:00 in that
        // zone; unlike setStartDateTime it does not touch sendImmediately.
        this.endDateTime = endDateTime.withZone(DateTimeZone.forID(timezone)).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getPriorityName() {
        // Called for its side effect of loading priorityOptions from settings before the loop
        // reads the static field.
        getPriorityOptions();
        if (priorityOptions != null) {
            for (int i = 0; i < priorityOptions.length(); i++) {
                JSONObject o = priorityOptions.optJSONObject(i);
                // Finds the option whose id equals the stored priority and returns its display
                // name; with no match, or no options, the result is null.
                if (priority == o.optInt("id")) {
                    return o.optString("name");
                }
            }
        }
        return null;
    }

    public void setPriority(Integer priorityIndex) {
        // The argument is an index into the options list, not an id. With options [{id:3},{id:5}],
        // index 1 stores priority 5.
        priority = getPriorityOptions().optJSONObject(priorityIndex).optInt("id");
    }

    public Boolean getIgnoreBlackout() {
        return ignoreBlackout;
    }

    public void setIgnoreBlackout(Boolean ignoreBlackout) {
        this.ignoreBlackout = ignoreBlackout;
    }

    public DateTime getStartDateTime() {
        // A start time already in the past is reported as the current time in the batch's zone, so
        // a stale start never leaves this getter.
        DateTime now = DateTime.now(DateTimeZone.forID(timezone));
        if (!startDateTime.isBeforeNow()) {
            now = startDateTime;
        }
        return now;
    }

    public void setStartDateTime(DateTime startDateTime) {
        this.startDateTime = startDateTime.withZone(DateTimeZone.forID(timezone)).withSecondOfMinute(0).withMillisOfSecond(0);
        // A start at or before the current moment marks the batch to be sent immediately. Setting
        // 10:15 when it is 10:15:30 gives 10:15:00, which is not after now, so the flag becomes
        // true.
        sendImmediately = !this.startDateTime.isAfterNow();
    }

    public TimeZone getTimezone() {
        // java.util.TimeZone returns GMT for an id it does not recognise, so an unknown timezone
        // id falls back to GMT here.
        return TimeZone.getTimeZone(timezone);
    }

    public DateTimeZone getDateTimeZone() {
        return DateTimeZone.forTimeZone(getTimezone());
    }

    /**
     * Return translate value used by the auto translate feature.
     *
     * @return Boolean TRUE if auto translate is enabled, FALSE if not
     */
    public Boolean getTranslate() {
        return translate;
    }

    public void setTranslate(Boolean translate) {
        this.translate = translate;
    }

    /**
     * Populate this SendData model with data from the "emergency" settings,
     * or restore the default data.
     * Also sets the priority, category and start time
     * because emergency messages have different defaults than non
     * emergency messages.
     *
     * @param useEmergencySettings Should this model use the emergency settings or default data
     */
    public void useEmergencySettings(Boolean useEmergencySettings) {
        if (useEmergencySettings) {
            // Emergency mode copies the three emergency values over the normal ones, sends at
            // once, and starts now.
            priority = emergencyPriority;
            deliverToAll = emergencyDeliverToAll;
            category = emergencyCategory;
            // Blackouts are only ignored when the feature is enabled in settings; otherwise
            // ignoreBlackout keeps whatever value it already had.
            if (getBlackoutEnabledOption()) {
                ignoreBlackout = true;
            }
            sendImmediately = true;
            startDateTime = DateTime.now(DateTimeZone.forID(timezone));
        }

        else {
            // Turning emergency mode off restores these fields from the default data, so any edits
            // made to them since then are lost; translate, endDateTime and the languages are left
            // as they are.
            startDateTime = defaultData.startDateTime;
            priority = defaultData.priority;
            deliverToAll = defaultData.deliverToAll;
            category = defaultData.category;
            ignoreBlackout = false;
            sendImmediately = defaultData.sendImmediately;
        }
    }

    public Boolean getSendImmediately() {
        // Even when the flag is false, a start time that has already passed counts as
        // send-immediately.
        return sendImmediately || startDateTime.isBeforeNow();
    }

    @NonNull
    public static String getLanguageName(@NonNull String languageID) {
        PLLog.debug("Fetching language name for id: " + languageID);
        PLLog.debug("Language map keys: " + getLanguageMap().keySet());
        JSONObject languageDict = getLanguageMap().get(languageID);
        // An id missing from the map is shown as the id itself; a known id whose name
        // PLUtil.validateString rejects is shown as English.
        String name = languageDict == null ? languageID : languageDict.optString("name");
        if (!PLUtil.validateString(name)) {
            name = "English";
        }

        return name;
    }

    public static SendData getDefaultData() {
        if (defaultData == null) {
            // Restores the default saved by setDefaultData; if the file is missing or cannot be
            // read, the error is swallowed and the result stays null.
            try (ObjectInputStream in = new ObjectInputStream(PLApplication.getContext().openFileInput("defaultData.obj"))) {
                defaultData = (SendData) in.readObject();
            } catch (IOException | ClassNotFoundException ignored) {

            }
        }
        return defaultData;
    }

    public static boolean setDefaultData(JSONObject jData) {
        boolean result = true;
        // The new default is built through the constructor, so any field set below, such as
        // selectedLanguages and sendToParents, is carried over from the previous default.
        defaultData = new SendData();

        // Absent keys fall back to the org.json defaults: 0 for numbers, false for booleans and an
        // empty string for the timezone id.
        defaultData.priority = jData.optInt("priority");
        defaultData.emergencyPriority = jData.optInt("emergencyPriority");
        defaultData.translate = jData.optBoolean("autoTranslate");
        defaultData.ignoreBlackout = false;
        defaultData.deliverToAll = jData.optBoolean("deliverToAll");
        defaultData.emergencyDeliverToAll = jData.optBoolean("emergencyDeliverToAll");
        defaultData.timezone = jData.optString("timezoneID");
        defaultData.category = jData.optInt("category");
        defaultData.emergencyCategory = jData.optInt("emergencyCategory");

        DateTimeZone tz = DateTimeZone.forID(defaultData.timezone);
        DateTime now = DateTime.now(tz);
        DateTime startDateTime = DateUtil.parseDateTime(jData.optString("startDateTime"), tz).withZone(tz);

        // The server start time is used only when a default start is flagged and it is still in
        // the future; otherwise the default starts now and is sent immediately.
        if (jData.optBoolean("hasDefaultBatchStartTime") && startDateTime.isAfter(now)) {
            defaultData.startDateTime = startDateTime;
            defaultData.sendImmediately = false;
        }

        else {
            defaultData.startDateTime = now;
            defaultData.sendImmediately = true;
        }

        defaultData.endDateTime = DateUtil.parseDateTime(jData.optString("endDateTime"), tz).withZone(tz);

        // The new default is already in memory before this write, so a failed save only makes the
        // method return false and leaves the old file on disk.
        try (ObjectOutputStream out = new ObjectOutputStream(PLApplication.getContext().openFileOutput("defaultData.obj", Context.MODE_PRIVATE))) {
            out.writeObject(defaultData);
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    @NonNull
    public static HashMap<String, JSONObject> getLanguageMap() {
        // The map is built once from the language list, keyed by each language's id; setLanguages
        // clears it so that it is rebuilt from the new list.
        if (languageMap == null) {
            JSONArray languages = getLanguages();
            languageMap = new HashMap<>();
            for (int i = 0; i < languages.length(); ++i) {
                JSONObject language = languages.optJSONObject(i);
                // Entries with the same id overwrite each other, so the last one in the list wins.
                languageMap.put(language.optString("id"), language);
            }
        }
        return languageMap;
    }

    public static JSONArray getLanguages() {
        if (languages == null) {
            // Read once from settings; setLanguages is the only way to replace it afterwards.
            languages = SettingsManager.getJsonArray(Setting.BatchLanguages);
        }
        return languages;
    }

    public static void setLanguages(JSONArray tmpLanguages) {
        // A null argument is ignored, leaving the stored and cached lists unchanged.
        if (tmpLanguages != null) {
            SettingsManager.setJsonArray(Setting.BatchLanguages, tmpLanguages);
            languages = tmpLanguages;
            // Cleared so that the next getLanguageMap call rebuilds the map from the new list.
            languageMap = null;
        }
    }

    public static boolean hasPermission(String permission) {
        // A permission that is absent or not a boolean reads as false.
        return getPermissions().optBoolean(permission);
    }

    public static JSONObject getPermissions() {
        if (permissions == null) {
            permissions = SettingsManager.getJsonObject(Setting.BatchPermissions);
        }

        return permissions;
    }

    public static void setPermissions(JSONObject tmpPermissions) {
        // As with languages, null leaves both the stored and cached permissions as they were.
        if (tmpPermissions != null) {
            SettingsManager.setJsonObject(Setting.BatchPermissions, tmpPermissions);
            permissions = tmpPermissions;
        }
    }

    public static String getDefaultLanguage() {
        if (defaultLanguage == null) {
            // Falls back to "en-US" when nothing has been stored.
            defaultLanguage = SettingsManager.getString(Setting.BatchDefaultLanguage, "en-US");

        }
        return defaultLanguage;
    }

    public static void setDefaultLanguage(String tmpDefaultLanguage) {
        if (tmpDefaultLanguage != null) {
            SettingsManager.setString(Setting.BatchDefaultLanguage, tmpDefaultLanguage);
            defaultLanguage = tmpDefaultLanguage;
        }
    }

    public static JSONArray getPriorityOptions() {
        if (priorityOptions == null) {
            priorityOptions = SettingsManager.getJsonArray(Setting.BatchPriorities);
        }
        return priorityOptions;
    }

    public static boolean isTranslateEnabled() {
        if (translateEnabled == null) {
            translateEnabled = SettingsManager.getBoolean(Setting.BatchTranslateEnabled, false);
        }
        return translateEnabled;
    }

    public static void setTranslateEnabled(boolean setting) {
        // The cache is updated before the store is written, so later isTranslateEnabled calls see
        // the new value at once.
        translateEnabled = setting;
        SettingsManager.setBoolean(Setting.BatchTranslateEnabled, translateEnabled);
    }

    public static boolean getBlackoutEnabledOption() {
        if (ignoreBlackoutEnabled == null) {
            ignoreBlackoutEnabled = SettingsManager.getBoolean(Setting.BatchIgnoreBlackoutEnabled, false);
        }
        return ignoreBlackoutEnabled;
    }

    public static void setBlackoutEnabledOption(boolean setting) {
        ignoreBlackoutEnabled = setting;
        SettingsManager.setBoolean(Setting.BatchIgnoreBlackoutEnabled, ignoreBlackoutEnabled);
    }

    public static String getBlackoutStart() {
        // Stored as "H:m:s"; an empty string, the default, means no blackout window is defined.
        return SettingsManager.getString(Setting.BatchBlackoutStartTime, "");
    }

    public static void setBlackoutStart(String start) {
        SettingsManager.setString(Setting.BatchBlackoutStartTime, start);
    }

    public static int getBlackoutDuration() {
        // The duration is in minutes, as BlackoutTime adds it with plusMinutes.
        return SettingsManager.getInteger(Setting.BatchBlackoutDuration, 0);
    }

    public static void setBlackoutDuration(int duration) {
        SettingsManager.setInteger(Setting.BatchBlackoutDuration, duration);
    }

    public static boolean dateIsInBlackout(DateTime dateTime) {
        // Each call builds a fresh BlackoutTime, because its inBlackout moves the window forward
        // as it runs.
        BlackoutTime blackoutTime = new BlackoutTime(dateTime);
        return blackoutTime.inBlackout();
    }

    public static String getBlackoutRangeString(DateTimeZone timeZone) {
        // The window is built around the current time and formatted in the given zone, for example
        // "10:00 PM - 6:00 AM".
        BlackoutTime blackoutTime = new BlackoutTime();
        DateTimeFormatter formatter = DateTimeFormat.shortTime().withZone(timeZone);
        return DateUtil.formatDateTime(blackoutTime.blackoutStart, formatter) + " - " + DateUtil.formatDateTime(blackoutTime.blackoutEnd, formatter);
    }

    public boolean inBlackout() {
        // The start is always checked; the end is only checked when Setting.PebClient is off. The
        // start comes from getStartDateTime, so a past start is checked as the current time.
        return dateIsInBlackout(getStartDateTime())
                || (!SettingsManager.getBoolean(Setting.PebClient, false) && dateIsInBlackout(getEndDateTime()));
    }

    /**
     * Computes the most recent daily blackout window that begins at or before a given time, in the
     * default data's timezone.
     */
    private static class BlackoutTime {
        /**
         * The moment being tested; the no-argument constructor uses the current time.
         */
        DateTime dateTime;
        DateTime blackoutStart;
        DateTime blackoutEnd;

        public BlackoutTime() {
            dateTime = DateTime.now();
            populateBlackoutTimes();
        }

        public BlackoutTime(DateTime dateTime) {
            this.dateTime = dateTime;
            populateBlackoutTimes();
        }

        public boolean inBlackout() {
            boolean inBlackout = false;
            // With no blackout start set, both bounds stay null and the result is false.
            if (blackoutStart != null && blackoutEnd != null) {
                // Loop all available blackout ranges to see if dateTime is in one of them
                // Since we can be getting the date off of the blackout start, we must check if
                //  either the current blackout range is for today or any day in the future
                while (blackoutStart.isBefore(dateTime) && !inBlackout) {
                    // Both bounds are strict, so a time exactly on the start or the end is not in
                    // blackout.
                    if (blackoutStart.isBefore(dateTime) && blackoutEnd.isAfter(dateTime)) {
                        inBlackout = true;
                    } else {
                        inBlackout = false;
                    }

                    // The window is moved forward one day after each test, so inBlackout changes
                    // the fields and gives a reliable answer only on its first call.
                    blackoutStart = blackoutStart.plusDays(1);
                    blackoutEnd = blackoutEnd.plusDays(1);
                }
            }

            return inBlackout;
        }

        /**
         * Populate the blackout start and end for {@code dateTime}
         */
        private void populateBlackoutTimes() {
            List<String> startParts = Arrays.asList(getBlackoutStart().split(":"));
            // Blackout start is stored as "H:m:s"; anything else means no blackout is set
            if (startParts.size() >= 3) {
                // Builds the blackout start on dateTime's calendar date in the default data's
                // timezone, so default data must be loaded before any blackout check.
                blackoutStart = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(),
                        Integer.parseInt(startParts.get(0)), Integer.parseInt(startParts.get(1)), Integer.parseInt(startParts.get(2)), DateTimeZone.forID(defaultData.timezone));

                // A start later than dateTime is moved back a day. With start 22:00:00, duration
                // 480 and dateTime 03:00, today's 22:00 is later, so the window runs from
                // yesterday 22:00 to 06:00 today and 03:00 falls inside it.
                if (blackoutStart.isAfter(dateTime)) {
                    blackoutStart = blackoutStart.minusDays(1);
                }

                blackoutEnd = blackoutStart.plusMinutes(getBlackoutDuration());
            }
        }
    }
}
