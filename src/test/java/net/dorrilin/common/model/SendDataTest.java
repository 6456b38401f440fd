package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import net.dorrilin.common.PLApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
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
     * Server-style defaults: start a day ahead when kept, end two days ahead
     */
    static JSONObject defaults(boolean hasStart) throws Exception {
        return new JSONObject()
                .put("priority", 2).put("emergencyPriority", 9)
                .put("autoTranslate", true).put("deliverToAll", false).put("emergencyDeliverToAll", true)
                .put("timezoneID", ZONE).put("category", 7).put("emergencyCategory", 8)
                .put("startDateTime", DateTime.now(TZ).plusDays(1).withTime(9, 30, 0, 0).toString("yyyy-MM-dd HH:mm:ss"))
                .put("hasDefaultBatchStartTime", hasStart)
                .put("endDateTime", DateTime.now(TZ).plusDays(2).withTime(17, 0, 0, 0).toString("yyyy-MM-dd HH:mm:ss"));
    }

    static void forgetDefaults() throws Exception {
        Field field = SendData.class.getDeclaredField("defaultData");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetDefaults();
    }

    @Test
    public void defaultsAreKeptAndReadBackFromTheirFile() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PLApplication);
        assertTrue(SendData.setDefaultData(defaults(true)));
        forgetDefaults();

        SendData stored = SendData.getDefaultData();
        assertNotNull(stored);
        assertEquals(DateTime.now(TZ).plusDays(1).withTime(9, 30, 0, 0), stored.getStartDateTime());
        assertFalse(stored.getSendImmediately());
        assertEquals(Boolean.TRUE, stored.getTranslate());
        assertEquals(ZONE, stored.getTimezone().getID());
    }

    @Test
    public void defaultStartIsNowUnlessKeptAndAhead() throws Exception {
        SendData.setDefaultData(defaults(false));
        assertTrue(SendData.getDefaultData().getSendImmediately());
        assertFalse(SendData.getDefaultData().getStartDateTime().isAfterNow());

        JSONObject past = defaults(true).put("startDateTime", DateTime.now(TZ).minusHours(1).toString("yyyy-MM-dd HH:mm:ss"));
        SendData.setDefaultData(past);
        assertTrue(SendData.getDefaultData().getSendImmediately());
    }

    @Test
    public void noDefaultsWhenNoneWereEverSet() {
        assertNull(SendData.getDefaultData());
    }
}
