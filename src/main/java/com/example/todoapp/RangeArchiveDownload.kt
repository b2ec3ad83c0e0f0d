package com.example.todoapp

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Holds the busy flag for the whole export; finally clears it however the block exits.
 */
suspend fun downloadRangeArchive(start: String, end: String, token: String, context: Context, workbenchExportBusy: MutableState<Boolean>, setArchiveStatus: MutableState<String>) {
    workbenchExportBusy.value = true
    val startMsg = ("\u6b63\u5728\u751f\u6210\u5b58\u6863...")
    setArchiveStatus.value = startMsg
    try {
        try {
            // Each pair maps a server export name to a cache file name carrying the range, e.g.
            // start A and end B give "logs-A_B.csv".
            val type = listOf(kotlin.Pair("logs.csv", "logs-${start}_${end}.csv"), kotlin.Pair("workbench.csv", "workbench-${start}_${end}.csv"), kotlin.Pair("report.md", "report-${start}_${end}.md"))
            val uris = java.util.ArrayList<android.net.Uri>()
            type.forEach { file ->
                val name = file.component1()
                val fileName = file.component2()
                // Files are fetched in order; any failure skips sharing and reaches the catch
                // below.
                val content = StudyTimerApi.exportRangeArchive(token, name, start, end)
                // Fixed names in cacheDir mean exporting the same range again overwrites the
                // earlier files.
                val file = File(context.cacheDir, fileName)
                file.writeText(content, kotlin.text.Charsets.UTF_8)
                val uriValue = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                uris.add(uriValue)
            }
            val shareIntent = Intent("android.intent.action.SEND_MULTIPLE")
            shareIntent.setType("*/*")
            shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", java.util.ArrayList<android.os.Parcelable>(uris))
            shareIntent.putExtra("android.intent.extra.SUBJECT", "StudyTimer \u5b58\u6863 $start ~ $end")
            // FLAG_GRANT_READ_URI_PERMISSION and FLAG_ACTIVITY_NEW_TASK
            shareIntent.addFlags(1)
            shareIntent.addFlags(268435456)
            val chooser = Intent.createChooser(shareIntent, "\u5bfc\u51fa\u5b58\u6863 $start ~ $end")
            // The chooser needs its own new-task flag, since context may not be an Activity.
            chooser.addFlags(268435456)
            context.startActivity(chooser)
            setArchiveStatus.value = ("\u5df2\u751f\u6210 $start ~ $end \u7684\u5b58\u6863\uff082 \u4e2a CSV + 1 \u4e2a Markdown\uff09")
        } catch (exc: Exception) {
            setArchiveStatus.value = ("\u5bfc\u51fa\u5931\u8d25\uff1a${exc.localizedMessage ?: "\u7f51\u7edc\u5f02\u5e38"}")
        }
    } finally {
        workbenchExportBusy.value = false
    }
}
