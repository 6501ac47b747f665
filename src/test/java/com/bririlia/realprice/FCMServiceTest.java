/*
 * Drives FCMService directly under Robolectric against a backend started fresh for each test. The
 * first test checks that a new token is saved locally and sent to the backend's users/register and
 * users/launch calls. The second checks that data pushes become notifications whose tap intents
 * open MainActivity, which then goes on to the personalised match report. setUp saves a country
 * rule before the service is created, and tests read the requests the server received through
 * recorded().
 */
package com.bririlia.realprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.projects.PersonalizedMatchReportActivity;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    /**
     * Started in setUp and stopped in tearDown, so each test sees only the requests its own calls
     * made.
     */
    private BackendServer mServer;
    private FCMService mService;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        mApp = RuntimeEnvironment.getApplication();
        // Saved before the service is built, so the filter rules already hold a country when
        // onNewToken runs.
        SettingUtils.setFilterRule(mApp, "country", "台北市");
        mService = Robolectric.buildService(FCMService.class).create().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void newTokenIsStoredRegisteredAndReportsTheLaunch() {
        // The token is readable at once, but registration and the launch report reach the backend
        // later, so the wait below polls for the registered flag and a recorded users/launch
        // request together.
        mService.onNewToken("token-fcm-1");

        assertEquals("token-fcm-1", SettingUtils.getFcmToken(mApp));
        TestSupport.waitUntil(() -> SettingUtils.isRegistered(mApp) && recorded("users/launch") != null);
        assertEquals("token-fcm-1", recorded("users/register").params.get("token"));
        assertEquals("token-fcm-1", recorded("users/launch").params.get("token"));
    }

    @Test
    public void pushOfType2Or3ShowsANotificationThatOpensTheMap() {
        // Three pushes go in: type 2 with a projects payload, type 3 without one, and type 9. Only
        // types 2 and 3 may produce a notification, which is why exactly 2 are expected below.
        mService.onMessageReceived(push("2", "配對報告", "[{\"id\":\"1\",\"n\":3}]"));
        mService.onMessageReceived(push("3", "配對報告更新了", null));
        mService.onMessageReceived(push("9", "別的", null));

        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        // Both notifications must be posted on a channel whose id is "channel", and that channel
        // must exist on the manager.
        assertNotNull(nm.getNotificationChannel("channel"));

        Notification report = find(shown, "配對報告");
        assertEquals("channel", report.getChannelId());
        assertEquals(R.drawable.ic_notification, report.getSmallIcon().getResId());
        // The type-3 intent carries the type as an int and a notification id, but no report extra,
        // because its push had no projects field.
        Intent updated = tap(find(shown, "配對報告更新了"));
        assertEquals(3, updated.getIntExtra("notification_type", 0));
        assertNotNull(updated.getStringExtra("notification_id"));
        assertNull(updated.getStringExtra("notification_personalized_match_report"));

        // The map opened from the type-2 notification goes on to the personalised report.
        Intent opened = tap(report);
        // The tapped intent goes to a fresh MainActivity. Idling the main looper for two seconds
        // lets a delayed start of the report screen run before the started intents are read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(main).getNextStartedActivity();
        // MainActivity may start other screens first, so started intents are drained until the
        // report screen appears. next ends up null if the report screen never started.
        while (next != null && !PersonalizedMatchReportActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals("[{\"id\":\"1\",\"n\":3}]", next.getStringExtra("notification_personalized_match_report"));
    }

    /**
     * Builds a data-only message that always has type, title and the same content. projects is
     * added only when given, so passing null yields a push without a report.
     */
    private static RemoteMessage push(String type, String title, String projects) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", title);
        data.put("content", "內容");
        if (projects != null) {
            data.put("projects", projects);
        }
        return new RemoteMessage(data);
    }

    /**
     * Matches on the EXTRA_TITLE text and throws instead of returning null, so a missing
     * notification fails at the lookup with its title in the message.
     */
    private static Notification find(List<Notification> notifications, String title) {
        for (Notification n : notifications) {
            if (title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    // Sends the notification's content intent as a tap does; answers the activity it starts.
    private Intent tap(Notification notification) {
        try {
            // send() can throw PendingIntent.CanceledException. It is wrapped unchecked so callers
            // need no throws clause.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Idling lets the sent intent start its activity before the application shadow is asked
        // which activity started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns the first recorded request whose path equals the argument exactly, or null if there
     * is none. The token test's wait polls on that null.
     */
    private BackendServer.Recorded recorded(String path) {
        for (BackendServer.Recorded r : mServer.getRecorded()) {
            if (r.path.equals(path)) {
                return r;
            }
        }
        return null;
    }
}
