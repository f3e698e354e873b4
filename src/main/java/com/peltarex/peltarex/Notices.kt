package com.peltarex.peltarex

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * تابلوی پیام‌ها: هر ~۳۰ دقیقه از API می‌خوانَد و موارد تازه را می‌نمایاند. اگر مستقیم نشد از
 * پراکسیِ HTTP محلیِ تونل می‌خوانَد. دانلودِ APK فقط https و با تأییدِ SHA-256 است؛
 * OTA فقط وقتی آماده می‌شود که یک اعلان از نوع «بروزرسانی» بیاید.
 */
object Notices {
    private const val PREFS = "peltarex_notices"
    private const val CHANNEL = "peltarex_notices"
    const val ACTION_TAP = "com.peltarex.peltarex.NOTICE"
    private const val URL_BASE = "https://updates.example/api/app/notices"
    private val tunnelProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 10872))

    fun schedule(context: Context) {
        val req = PeriodicWorkRequest.Builder(NoticeWorker::class.java, 30, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("peltarex_notices", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /**
     * Serialized so that two runs cannot both read and then overwrite "seen".
     */
    @Synchronized
    fun fetch(context: Context, notify: Boolean): List<JSONObject> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // -1 یعنی هنوز یک‌بار هم نگاه نشده: فقط «آخرین شناسه» ذخیره می‌شود تا پیام‌های
        // قدیمی سرِ نصبِ تازه، موجِ اعلان راه ندهند.
        val seen = prefs.getLong("seen", -1L)
        // Before the first run, seen is -1, so after=0 is sent.
        val url = URL("$URL_BASE?platform=android&after=${maxOf(seen, 0L)}")
        // The direct route is tried first, then the tunnel proxy. If neither returns JSON, seen is
        // left unchanged.
        val json = read(url, null) ?: read(url, tunnelProxy) ?: return emptyList()
        val root = JSONObject(json)
        val latest = root.optLong("latest", 0)
        val items = root.optJSONArray("items") ?: JSONArray()
        // The first run only records latest and shows nothing.
        if (seen < 0) {
            prefs.edit().putLong("seen", latest).apply()
            return emptyList()
        }
        val mine = myVersion(context)
        val out = mutableListOf<JSONObject>()
        var maxSeen = seen
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val id = item.optLong("id", 0)
            if (id <= seen) continue
            // A null or missing version_code counts as 0, so such an update notice is never hidden
            // by the version check below.
            val vc = if (item.isNull("version_code")) 0L else item.optLong("version_code", 0)
            // اعلانِ ارتقا وقتی کاربر همین نسخه یا بالاتر را دارد نشان داده نمی‌شود.
            if (item.optString("kind") == "update" && vc > 0 && mine >= vc) {
                maxSeen = maxOf(maxSeen, id); continue
            }
            // پیش از نشان دادنِ اعلانِ ارتقا، OTA را با همان چرخهٔ امن آماده کن.
            // اگر آماده نشد پیام را دست نزن (انتظار درخواستِ بعدی).
            if (notify && item.optString("kind") == "update"
                && !prepareUpdate(context, mine)) break
            maxSeen = maxOf(maxSeen, id)
            out.add(item)
        }
        // With no items at all, seen jumps to the server's latest so it does not stay behind.
        if (items.length() == 0) maxSeen = maxOf(maxSeen, latest)
        prefs.edit().putLong("seen", maxSeen).apply()
        // فقط وقتی notify خواسته شده، حداکثر سه پیامِ آخر اعلان می‌شوند.
        if (notify) out.takeLast(3).forEach { show(context, it) }
        return out
    }

    /** آماده‌سازیِ فایلِ OTA (شروطِ https + SHA-256).
     *  true = «الان آماده است» (آمادهٔ قبلی یا همین حالا دانلود و تأیید) یا آپدیتی لازم نیست. */
    private fun prepareUpdate(context: Context, mine: Long): Boolean {
        val api = URL("https://updates.example/api/app/android/latest")
        val body = read(api, null) ?: read(api, tunnelProxy) ?: return false
        val latest = JSONObject(body)
        val version = latest.optLong("versionCode", 0)
        val sha256 = latest.optString("sha256")
        // Returning true before the URL and hash checks means a malformed entry for an older or
        // equal version still counts as nothing to do.
        if (version <= mine) return true // در آخرین نسخه‌ایم؛ آپدیتیِ درکار نیست
        val url = try { URL(latest.optString("apk_url")) } catch (e: MalformedURLException) { return false }
        if (url.protocol != "https" || url.host != "updates.example") return false
        // Only lowercase hex passes, which matches what sha256() produces.
        if (!Regex("^[0-9a-f]{64}$").matches(sha256)) return false
        val dir = File(context.filesDir, "update").apply { mkdirs() }
        val target = File(dir, "peltarex-$version.apk")
        if (target.isFile && sha256(target) == sha256) return true // از قبل آماده
        // This clears every file in the directory, including other versions and any leftover .part
        // file, so only one download is kept.
        dir.listFiles()?.forEach { it.delete() } // نگهدارِ فقط یک فایل
        val tmp = File(dir, "peltarex-$version.apk.part")
        for (proxy in listOf<Proxy?>(null, tunnelProxy)) {
            try {
                val conn = (if (proxy == null) url.openConnection() else url.openConnection(proxy))
                    as HttpURLConnection
                try {
                    conn.connectTimeout = 15000
                    conn.readTimeout = 60000
                    conn.setRequestProperty("User-Agent", "ExampleApp/1.0 (Android)")
                    if (conn.responseCode != 200) {
                        conn.disconnect(); continue
                    }
                    conn.inputStream.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
                } catch (e: Throwable) {
                    conn.disconnect()
                    throw e
                }
                conn.disconnect()
                // The .part file becomes the target only after its hash matches; on a mismatch it
                // is deleted below and the next route is tried.
                if (sha256(tmp) == sha256 && tmp.renameTo(target)) return true
            } catch (e: Exception) { /* مسیرِ بعدی / «نه، بعداً» */ }
            tmp.delete()
        }
        return false
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { inp ->
            val buf = ByteArray(65536)
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun read(url: URL, proxy: Proxy?): String? {
        val conn = (if (proxy == null) url.openConnection() else url.openConnection(proxy))
            as HttpURLConnection
        return try {
            conn.connectTimeout = 12000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "ExampleApp/1.0 (Android)")
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // پاسخِ نامعتبر: صفحهٔ خطا/کپچا یا HTML. فقط JSON پذیرفته می‌شود.
            if (text.trimStart().startsWith("{")) text else null
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun myVersion(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    /** آیا اعلان دادنِ پس‌زمینه ممکن است (مجوز اعلان در API 33+). */
    fun canNotify(context: Context): Boolean {
        // The runtime notification permission exists only from API 33.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** نمایشِ فوری یک پیام از متنِ JSON. */
    fun showLocal(context: Context, json: String) = show(context, JSONObject(json))

    private fun show(context: Context, n: JSONObject) {
        if (!canNotify(context)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "پیام‌های برنامه",
                    NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // The id is truncated to Int, so 4294967297 becomes 1. It serves as both the PendingIntent
        // request code and the notification id, so one id replaces its own notification.
        val id = n.optLong("id", 0).toInt()
        val open = Intent(context, MainActivity::class.java).apply {
            action = ACTION_TAP
            putExtra("notice", n.toString())
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pending = PendingIntent.getActivity(
            context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val body = n.optString("body")
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_peltarex)
            .setColor(0xFFE2B250.toInt())
            .setContentTitle(n.optString("title"))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify("notice", id, notification)
        } catch (e: SecurityException) { /* مجوز تا لحظهٔ آخر از کاربر گرفته شده */ }
    }
}
