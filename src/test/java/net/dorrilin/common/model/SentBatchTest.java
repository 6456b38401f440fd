/*
 * Tests how SentBatch is built from server JSON and from a new SendData, refreshed from status
 * JSON, saved and loaded through ORMLite, and compared. Each test gets the Data helper from the
 * Robolectric application and seeds two organizations, North and South, so lookups by name have
 * rows to find. The helper is released after each test.
 */
package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Arrays;

import net.dorrilin.common.PLFilter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SentBatchTest {

    static final DateTimeZone NEW_YORK = DateTimeZone.forID("America/New_York");

    private Data db;
    private Dao<Organization, Integer> orgs;

    static JSONObject batch(int id, String organization) throws Exception {
        // The start has a one-digit hour and a UTC offset, while the expiry carries a -0500
        // offset, so each offset must be honoured. The priority is sent as a name.
        return new JSONObject().put("id", id).put("name", "Snow day").put("sender", "Office")
                .put("messageID", 44).put("totalMessages", 10).put("deliveredCount", 3).put("attemptedCount", 5)
                .put("timezoneID", "America/New_York")
                .put("startDateTime", "2030-03-01 9:05:00 +0000").put("expireDateTime", "2030-03-02 17:00:00 -0500")
                .put("active", true).put("deleted", false).put("priority", "Urgent")
                .put("creatorAccountID", 12).put("activeConnect", true).put("organization", organization);
    }

    @Before
    public void setUp() throws Exception {
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), Data.class);
        orgs = db.getOrganizations();
        for (String name : Arrays.asList("North", "South")) {
            Organization org = new Organization();
            org.setName(name);
            orgs.create(org);
        }
    }

    @After
    public void tearDown() {
        // Pairs with getHelper in setUp; OpenHelperManager counts uses and closes the helper when
        // the count reaches zero.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void fromJSONFindsItsStoredOrganization() throws Exception {
        SentBatch b = SentBatch.fromJSON(batch(31, "South"));
        assertEquals("South", b.getOrganization().getName());
        // A known name resolves to the stored South row, which has a generated id.
        assertNotNull(orgs.extractId(b.getOrganization()));
        // 09:05 UTC is shown in the batch's New York zone; 17:00 -0500 is 17:00 New York time in
        // early March.
        assertEquals(new DateTime(2030, 3, 1, 9, 5, DateTimeZone.UTC).withZone(NEW_YORK), b.getStart());
        assertEquals(new DateTime(2030, 3, 2, 17, 0, NEW_YORK), b.getExpire());
        assertEquals(NEW_YORK, b.getTimeZone());
        assertEquals(Integer.valueOf(10), b.getTotalCount());
        assertEquals(Integer.valueOf(3), b.getDeliveredCount());
        assertEquals(Integer.valueOf(44), b.getMessageID());
        assertEquals("Office", b.getSender());
        assertEquals("Urgent", b.getPriority());
        assertTrue(b.getActive());
        assertTrue(b.isActiveConnect());

        SentBatch unknown = SentBatch.fromJSON(batch(32, "East"));
        assertEquals("East", unknown.getOrganization().getName());
        // An unknown name gives an unsaved Organization with no id, and no row is added, so the
        // count stays at 2.
        assertNull(orgs.extractId(unknown.getOrganization()));
        assertEquals(2, orgs.countOf());
    }

    @Test
    public void updateFromJSONRefreshesTheStatus() throws Exception {
        SentBatch b = SentBatch.fromJSON(batch(31, "North"));
        // Only the status keys are given; fields missing from the JSON, such as the total and the
        // name, keep their earlier values.
        b.updateFromJSON(new JSONObject().put("deliveredCount", 9).put("attemptedCount", 10)
                .put("active", false).put("deleted", true).put("activeConnect", false));
        assertEquals(Integer.valueOf(9), b.getDeliveredCount());
        assertEquals(Integer.valueOf(10), b.getAttemptedCount());
        assertFalse(b.getActive());
        assertTrue(b.getDeleted());
        assertFalse(b.isActiveConnect());
        assertEquals(Integer.valueOf(10), b.getTotalCount());
        assertEquals("Snow day", b.getName());
    }

    @Test
    public void fromNewBatchTakesTheSendData() throws Exception {
        // SendData's statics and stored priorities are reset here because this class does not
        // clear them in setUp.
        SendDataTest.restart();
        SendDataTest.storePriorities();
        SendData.setDefaultData(SendDataTest.defaults(true));
        SendData sendData = new SendData();
        Message message = new Message();
        message.setId(77);

        // Both overloads, one taking a Message and one taking a bare id, must give the same batch.
        // Priority 2 from the defaults becomes the name Normal.
        for (SentBatch b : Arrays.asList(SentBatch.fromNewBatch(sendData, message), SentBatch.fromNewBatch(sendData, 77))) {
            assertEquals(Integer.valueOf(77), b.getMessageID());
            assertEquals("Normal", b.getPriority());
            assertEquals(SendDataTest.START, b.getStart());
            assertEquals(SendDataTest.END, b.getExpire());
        }
    }

    @Test
    public void savedBatchLoadsBack() throws Exception {
        SentBatch b = SentBatch.fromJSON(batch(31, "South"));
        b.setLanguages(new ArrayList<>(Arrays.asList("en", "es")));
        b.setDeliveryMethods(new ArrayList<>(Arrays.asList("sms")));
        Dao<SentBatch, Integer> batches = db.getDao(SentBatch.class);
        batches.create(b);

        // The id from the JSON is the table key, so 31 finds the saved row.
        SentBatch loaded = batches.queryForId(31);
        assertEquals("Snow day", loaded.getName());
        assertEquals(b.getStart().getMillis(), loaded.getStart().getMillis());
        assertEquals(b.getExpire().getMillis(), loaded.getExpire().getMillis());
        assertEquals("South", loaded.getOrganization().getName());
        assertEquals(Arrays.asList("en", "es"), loaded.getLanguages());
        assertEquals(Arrays.asList("sms"), loaded.getDeliveryMethods());
        // The loaded batch has activeConnect false and no time zone, although the JSON set both,
        // so these two are not read back from the table.
        assertFalse(loaded.isActiveConnect());
        assertNull(loaded.getTimeZone());
    }

    @Test
    public void equalByIdAndFilteredByName() throws Exception {
        SentBatch b = SentBatch.fromJSON(batch(31, "North"));
        SentBatch renamed = SentBatch.fromJSON(batch(31, "North"));
        renamed.setName("Other");
        // Equality and hash code follow the id alone, so a renamed copy with id 31 still matches
        // and a batch with id 32 does not.
        assertEquals(b, renamed);
        assertEquals(b.hashCode(), renamed.hashCode());
        assertNotEquals(b, SentBatch.fromJSON(batch(32, "North")));

        PLFilter.PLFilterable filterable = renamed;
        // The filter string is the batch's current name.
        assertEquals("Other", filterable.getFilterString());
    }
}
