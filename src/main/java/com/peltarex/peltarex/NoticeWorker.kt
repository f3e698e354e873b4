package com.peltarex.peltarex

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** کارِ دوره‌ای که Notices.schedule ثبت می‌کند: پیام‌های تازه را می‌خوانَد و اعلان می‌کند. */
class NoticeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Notices.fetch(applicationContext, true)
        return Result.success()
    }
}
