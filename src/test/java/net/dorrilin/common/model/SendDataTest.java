/*
 * Tests SendData under Robolectric, so PLApplication runs and SettingsManager has a context. Each
 * test first clears SendData's static fields, then stores server-style defaults and checks how
 * batches take them up: times in the batch's zone, priority by list index, emergency overrides,
 * blackout windows, and the languages, permissions and flags kept in the settings. Clearing the
 * statics again mid-test forces later reads to come from storage.
 */
package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendDataTest {

    static final String ZONE = "America/Chicago";
    static final DateTimeZone TZ = DateTimeZone.forID(ZONE);
    /**
     * Tomorrow at 9:30 and the day after at 17:00 in Chicago. Both are whole minutes, so
     * truncation leaves them unchanged, and both are ahead of now, so a kept default start stays
     * in the future.
     */
    static final DateTime START = DateTime.now(TZ).plusDays(1).withTime(9, 30, 0, 0);
    static final DateTime END = DateTime.now(TZ).plusDays(2).withTime(17, 0, 0, 0);

    /**
     * Server-style defaults: START kept when hasStart, END, priority 2 and category 7
     */
    static JSONObject defaults(boolean hasStart) throws Exception {
        // Times use the server pattern yyyy-MM-dd HH:mm:ss in the zone named by timezoneID. The
        // emergency values (9, 8, true) differ from the normal ones, so tests can tell which set a
        // batch used.
        return new JSONObject()
                .put("priority", 2).put("emergencyPriority", 9)
                .put("autoTranslate", true).put("deliverToAll", false).put("emergencyDeliverToAll", true)
                .put("timezoneID", ZONE).put("category", 7).put("emergencyCategory", 8)
                .put("startDateTime", START.toString("yyyy-MM-dd HH:mm:ss"))
                .put("hasDefaultBatchStartTime", hasStart)
                .put("endDateTime", END.toString("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Forgets SendData's static caches, as a new process would
     */
    static void restart() throws Exception {
        // Nulls every static field that SendData declares. set(null, null) succeeds only if each
        // of these is a non-final reference field.
        for (Field field : SendData.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    static void storePriorities() throws Exception {
        // The ids are out of order, so index and id differ: index 1 is id 2 "Normal" and index 2
        // is id 9 "Urgent".
        SettingsManager.setJsonArray(Setting.BatchPriorities, new JSONArray(
                "[{\"id\":5,\"name\":\"Low\"},{\"id\":2,\"name\":\"Normal\"},{\"id\":9,\"name\":\"Urgent\"}]"));
    }

    @Before
    public void setUp() throws Exception {
        // SendData's statics would otherwise carry over between tests that run in the same class
        // loader.
        restart();
    }

    @Test
    public void defaultsAreKeptAndReadBackFromTheirFile() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PLApplication);
        assertTrue(SendData.setDefaultData(defaults(true)));
        // With the cache cleared, getDefaultData has to rebuild the defaults from what
        // setDefaultData stored.
        restart();

        SendData stored = SendData.getDefaultData();
        assertNotNull(stored);
        assertEquals(START, stored.getStartDateTime());
        // START is kept because hasDefaultBatchStartTime is true and it lies ahead, so the batch
        // is not sent at once.
        assertFalse(stored.getSendImmediately());
        assertEquals(Boolean.TRUE, stored.getTranslate());
        assertEquals(ZONE, stored.getTimezone().getID());
    }

    @Test
    public void defaultStartIsNowUnlessKeptAndAhead() throws Exception {
        assertNull(SendData.getDefaultData());
        SendData.setDefaultData(defaults(false));
        assertTrue(SendData.getDefaultData().getSendImmediately());
        // Without a kept start, the default start is the current time.
        assertFalse(SendData.getDefaultData().getStartDateTime().isAfterNow());

        // A kept start from an hour ago also falls back to sending immediately.
        SendData.setDefaultData(defaults(true).put("startDateTime", DateTime.now(TZ).minusHours(1).toString("yyyy-MM-dd HH:mm:ss")));
        assertTrue(SendData.getDefaultData().getSendImmediately());
    }

    @Test
    public void newBatchSendsTheDefaultsInItsZone() throws Exception {
        SendData.setDefaultData(defaults(true));
        SendData batch = new SendData();
        batch.setEndDateTime(new DateTime(2030, 1, 2, 18, 0, 30, DateTimeZone.UTC));

        JSONObject options = batch.getOptions();
        assertEquals(START.toString("yyyy-MM-dd HH:mm:ss"), options.getString("startDateTime"));
        // Worked example: 18:00:30 UTC on 2 January is 12:00:30 in Chicago (UTC-6 in winter);
        // dropping the seconds gives 12:00:00.
        assertEquals("2030-01-02 12:00:00", options.getString("endDateTime"));
        assertEquals(7, options.getInt("category"));
        assertEquals(2, options.getInt("priority"));
        assertTrue(options.getBoolean("autoTranslate"));
        assertFalse(options.getBoolean("deliverToAll"));
        assertFalse(options.getBoolean("sendImmediately"));
        assertFalse(options.getBoolean("ignoreBlackouts"));
        assertFalse(options.has("autoTranslateLanguageIDs"));
    }

    @Test
    public void startIsTruncatedInTheBatchZoneAndAPastStartIsNow() throws Exception {
        SendData.setDefaultData(defaults(true));
        SendData batch = new SendData();
        DateTime later = DateTime.now(DateTimeZone.UTC).plusDays(3).withTime(15, 45, 12, 345);
        batch.setStartDateTime(later);
        // The start moves to the batch's Chicago zone and is cut to the minute, with seconds and
        // milliseconds cleared.
        assertEquals(later.withZone(TZ).withSecondOfMinute(0).withMillisOfSecond(0), batch.getStartDateTime());
        assertEquals(TZ, batch.getStartDateTime().getZone());
        assertFalse(batch.getSendImmediately());

        DateTime before = DateTime.now();
        batch.setStartDateTime(before.minusHours(2));
        assertTrue(batch.getSendImmediately());
        // A start two hours in the past becomes a time no earlier than the moment captured before
        // the call, and the batch sends at once.
        assertFalse(batch.getStartDateTime().isBefore(before));
    }

    @Test
    public void priorityIndexPicksTheStoredId() throws Exception {
        storePriorities();
        SendData.setDefaultData(defaults(true));
        SendData batch = new SendData();
        // The defaults' priority 2 is looked up as an id in the stored list.
        assertEquals("Normal", batch.getPriorityName());

        // setPriority takes a list index, so 2 selects the third entry, id 9.
        batch.setPriority(2);
        assertEquals(9, batch.getOptions().getInt("priority"));
        assertEquals("Urgent", batch.getPriorityName());
    }

    @Test
    public void emergencySettingsOnAndOff() throws Exception {
        SendData.setDefaultData(defaults(true));
        // The blackout option is off here, so emergency mode must leave ignoreBlackouts false. It
        // is turned on further down to see the flag set.
        SendData.setBlackoutEnabledOption(false);
        SendData batch = new SendData();
        batch.useEmergencySettings(true);
        JSONObject options = batch.getOptions();
        // Emergency mode takes the emergency priority, category and deliver-to-all values from the
        // defaults and sends at once.
        assertEquals(9, options.getInt("priority"));
        assertEquals(8, options.getInt("category"));
        assertTrue(options.getBoolean("deliverToAll"));
        assertTrue(options.getBoolean("sendImmediately"));
        assertFalse(options.getBoolean("ignoreBlackouts"));
        assertFalse(batch.getStartDateTime().isAfterNow());

        SendData.setBlackoutEnabledOption(true);
        batch.useEmergencySettings(true);
        assertTrue(batch.getIgnoreBlackout());

        // Turning emergency mode off restores the default start and clears the blackout override,
        // and the batch matches the defaults again.
        batch.useEmergencySettings(false);
        assertEquals(START, batch.getStartDateTime());
        assertFalse(batch.getIgnoreBlackout());
        assertTrue(batch.isDefault());
    }

    @Test
    public void isDefaultUntilAFieldChanges() throws Exception {
        SendData.setDefaultData(defaults(true));
        assertTrue(new SendData().isDefault());

        SendData translated = new SendData();
        translated.setTranslate(false);
        // Changing a single field, here the translate flag or the start, makes the batch no longer
        // match the defaults.
        assertFalse(translated.isDefault());

        SendData moved = new SendData();
        moved.setStartDateTime(START.plusHours(1));
        assertFalse(moved.isDefault());
    }

    @Test
    public void languagesAndTranslationAreKeptInTheSettings() throws Exception {
        // The second entry has an empty name; the lookup below shows it read as English.
        SendData.setLanguages(new JSONArray("[{\"id\":\"es\",\"name\":\"Spanish\"},{\"id\":\"xx\",\"name\":\"\"}]"));
        assertEquals("Spanish", SendData.getLanguageName("es"));
        // An id missing from the list comes back unchanged as its own name.
        assertEquals("fr", SendData.getLanguageName("fr"));
        assertEquals("English", SendData.getLanguageName("xx"));

        // The new list replaces the old one instead of adding to it, so only fr is left after the
        // restart below.
        SendData.setLanguages(new JSONArray("[{\"id\":\"fr\",\"name\":\"French\"}]"));
        assertEquals("French", SendData.getLanguageName("fr"));

        assertEquals("en-US", SendData.getDefaultLanguage());
        assertFalse(SendData.isTranslateEnabled());
        SendData.setDefaultLanguage("es-MX");
        SendData.setTranslateEnabled(true);
        restart();
        assertEquals(1, SendData.getLanguages().length());
        assertEquals("fr", SendData.getLanguageMap().keySet().iterator().next());
        assertEquals("es-MX", SendData.getDefaultLanguage());
        assertTrue(SendData.isTranslateEnabled());
    }

    @Test
    public void permissionsAreKeptInTheSettings() throws Exception {
        assertFalse(SendData.hasPermission("send"));

        SendData.setPermissions(new JSONObject().put("send", true).put("delete", false));
        restart();
        assertTrue(SendData.hasPermission("send"));
        assertFalse(SendData.hasPermission("delete"));
        // A name missing from the stored object counts as not granted, like one set to false.
        assertFalse(SendData.hasPermission("edit"));
    }

    @Test
    public void blackoutWindowRunsPastMidnight() throws Exception {
        SendData.setDefaultData(defaults(true));
        assertFalse(SendData.dateIsInBlackout(new DateTime(2030, 6, 10, 23, 0, TZ)));

        SendData.setBlackoutStart("22:00:00");
        // Worked example: 22:00 plus 240 minutes ends at 02:00 the next day. So 23:00 and 01:00
        // are inside the window, and 03:00 and 21:00 are outside it.
        SendData.setBlackoutDuration(240);
        assertEquals("22:00:00", SendData.getBlackoutStart());
        assertEquals(240, SendData.getBlackoutDuration());
        assertTrue(SendData.dateIsInBlackout(new DateTime(2030, 6, 10, 23, 0, TZ)));
        assertTrue(SendData.dateIsInBlackout(new DateTime(2030, 6, 11, 1, 0, TZ)));
        assertFalse(SendData.dateIsInBlackout(new DateTime(2030, 6, 11, 3, 0, TZ)));
        assertFalse(SendData.dateIsInBlackout(new DateTime(2030, 6, 11, 21, 0, TZ)));

        SendData.setBlackoutDuration(0);
        // A zero-minute window holds no time, not even thirty seconds past its start.
        assertFalse(SendData.dateIsInBlackout(new DateTime(2030, 6, 10, 22, 0, 30, TZ)));
    }

    @Test
    public void blackoutRangeAndBatchEnd() throws Exception {
        SendData.setDefaultData(defaults(true));
        SendData.setBlackoutStart("16:30:00");
        SendData.setBlackoutDuration(60);
        // The range shows both ends in the locale's short time format: the start, 16:30, and the
        // start plus 60 minutes.
        assertEquals(DateTimeFormat.shortTime().print(new DateTime(2030, 1, 1, 16, 30))
                + " - " + DateTimeFormat.shortTime().print(new DateTime(2030, 1, 1, 17, 30)),
                SendData.getBlackoutRangeString(TZ));

        SendData batch = new SendData();
        // START at 9:30 is outside the 16:30 to 17:30 window and END at 17:00 is inside it, so the
        // batch counts as in blackout; with PebClient on, the same batch does not.
        assertTrue(batch.inBlackout());
        SettingsManager.setBoolean(Setting.PebClient, true);
        assertFalse(batch.inBlackout());
    }
}
