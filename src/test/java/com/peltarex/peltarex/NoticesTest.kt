/*
 * Robolectric tests run Notices, MainActivity and the periodic WorkManager job against
 * UpdateServer, which listens on a local port. The tests share state in two places: the last
 * notice id handled is kept under "seen" in the "peltarex_notices" preferences, and posted
 * notifications are read back from the shadow NotificationManager. Each test sets those
 * preferences itself and sets up a fresh test WorkManager before it runs.
 */
package com.peltarex.peltarex

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("peltarex_notices", Context.MODE_PRIVATE)
    private val manager = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Builds a server notice whose title and body come from its id, so id 7 gives "T7" and "B7"
     * and posted notifications can be matched by title. putOpt leaves version_code out when it is
     * null.
     */
    private fun notice(id: Long, kind: String = "info", version: Long? = null) = JSONObject()
        .put("id", id).put("kind", kind).put("title", "T$id").put("body", "B$id").putOpt("version_code", version)

    private fun grant() = shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    /**
     * -1 means no seen id has been stored yet.
     */
    private fun seen() = prefs.getLong("seen", -1)
    private fun ids(list: List<JSONObject>) = list.map { it.getLong("id") }
    /**
     * The titles are sorted so that the assertions do not depend on the order in which
     * notifications were posted.
     */
    private fun shown() = manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted()
    private fun text(activity: Activity) =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()

    /**
     * With a synchronous executor, enqueued work runs on the calling thread, so each test-driver
     * call below finishes the work before it returns.
     */
    @Before fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    @Test fun appStartSchedulesCheckAndAsksForPermission() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("peltarex_notices").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertTrue(POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test fun scheduledCheckShowsNewNoticesAfterTheFirstRun() = UpdateServer(listOf(notice(1))).use { server ->
        grant()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("peltarex_notices").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The first run only records the server's latest id, 1, as seen and shows nothing. After
        // notices 2 and 3 appear, the next period posts just those two.
        driver.setAllConstraintsMet(id)
        assertEquals(1, seen())
        assertTrue(shown().isEmpty())
        server.notices = listOf(notice(1), notice(2), notice(3))
        driver.setPeriodDelayMet(id)
        driver.setAllConstraintsMet(id)
        assertEquals(listOf("T2", "T3"), shown())
    }

    @Test fun fetchReturnsNewNoticesAndMovesSeen() {
        grant()
        prefs.edit().putLong("seen", 1).commit()
        assertTrue(Notices.fetch(app, true).isEmpty()) // stand-in down
        assertEquals(1, seen())
        val all = listOf(notice(1), notice(3), notice(4), notice(5), notice(6), notice(7, "update", 1))
        UpdateServer(all).use {
            // With seen at 1, ids 3 to 6 are returned and the update notice 7 with version_code 1
            // is left out, yet seen still moves to the latest id, 7. Passing false posts no
            // notification.
            assertEquals(listOf(3L, 4, 5, 6), ids(Notices.fetch(app, false)))
            assertEquals(7, seen())
            assertTrue(shown().isEmpty())
            prefs.edit().putLong("seen", 1).commit()
            assertEquals(4, Notices.fetch(app, true).size)
            // Four notices are returned, but only the three highest titles are expected among the
            // posted notifications.
            assertEquals(listOf("T4", "T5", "T6"), shown())
        }
    }

    /**
     * By default the server's sha256 is the digest of these bytes, so the download is accepted and
     * saved under update/ with the version 2 in its name.
     */
    @Test fun updateNoticeDownloadsTheVerifiedApk() = UpdateServer(listOf(notice(1, "update", 2)), 2, "apk".toByteArray()).use {
        grant()
        prefs.edit().putLong("seen", 0).commit()
        assertEquals(listOf(1L), ids(Notices.fetch(app, true)))
        assertEquals("apk", File(app.filesDir, "update/peltarex-2.apk").readText())
        assertEquals(listOf("T1"), shown())
    }

    @Test fun updateThatCannotBePreparedWaitsAndOwnVersionNeedsNothing() {
        grant()
        prefs.edit().putLong("seen", 0).commit()
        val notices = listOf(notice(1, "update", 2), notice(2))
        UpdateServer(notices, 2, "apk".toByteArray(), "0".repeat(64)).use {
            // While the update cannot be prepared, fetch returns nothing, not even the plain
            // notice 2 that comes after it. Seen stays at 0 and update/ is left empty.
            assertTrue(Notices.fetch(app, true).isEmpty())
        }
        UpdateServer(notices, 2).use { assertTrue(Notices.fetch(app, true).isEmpty()) } // no apk_url yet
        assertEquals(0, seen())
        assertTrue(File(app.filesDir, "update").list()!!.isEmpty())
        assertTrue(shown().isEmpty())
        // An update notice without version_code is returned, with no APK needed, when the server's
        // latest versionCode is 1.
        UpdateServer(listOf(notice(1, "update")), 1).use { assertEquals(listOf(1L), ids(Notices.fetch(app, true))) }
    }

    @Test fun showLocalPostsTheNotice() {
        grant()
        Notices.showLocal(app, notice(7).toString())
        val n = manager.getNotification("notice", 7)
        assertEquals("peltarex_notices", n.channelId)
        assertEquals("T7", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("B7", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(R.drawable.ic_stat_peltarex, n.smallIcon.resId)
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
    }

    @Test fun canNotifyNeedsTheGrantAndEnabledNotifications() {
        assertFalse(Notices.canNotify(app))
        grant()
        assertTrue(Notices.canNotify(app))
        // The granted permission alone is not enough: once notifications are disabled, canNotify
        // returns false.
        manager.setNotificationsEnabled(false)
        assertFalse(Notices.canNotify(app))
    }

    @Test fun tappedNoticeOpensMainActivity() {
        grant()
        Notices.showLocal(app, notice(7).toString())
        manager.getNotification("notice", 7).contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("T7\n\nB7", text(controller.get()))
        Notices.showLocal(app, notice(8).toString())
        // The second tap reaches the same activity through onNewIntent, which has to replace the
        // text shown.
        controller.newIntent(shadowOf(manager.getNotification("notice", 8).contentIntent).savedIntent)
        assertEquals("T8\n\nB8", text(controller.get()))
    }
}
