/*
 * Fetches three range exports from StudyTimerApi one after another and writes each into the app
 * cache. It then offers the files together through a share chooser. archiveStatus reports progress
 * and the result, and workbenchExportBusy stays true for the whole run.
 */
package com.example.todoapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

suspend fun downloadRangeArchive(start: String, end: String, token: String, context: Context, workbenchExportBusy: MutableState<Boolean>, archiveStatus: MutableState<String>) {
    workbenchExportBusy.value = true
    archiveStatus.value = "\u6b63\u5728\u751f\u6210\u5b58\u6863..."
    try {
        // Each pair maps a server export name to a local file name. For example, start "a" and end
        // "b" give "logs-a_b.csv".
        val exportFiles = listOf(Pair("logs.csv", "logs-${start}_${end}.csv"), Pair("workbench.csv", "workbench-${start}_${end}.csv"), Pair("report.md", "report-${start}_${end}.md"))
        val uris = ArrayList<Uri>()
        // A failed fetch or write stops the loop, so no chooser opens with a partial set.
        exportFiles.forEach { (name, fileName) ->
            val content = StudyTimerApi.exportRangeArchive(token, name, start, end)
            val file = File(context.cacheDir, fileName)
            // Exporting the same range again overwrites the earlier cache file of that name.
            file.writeText(content, Charsets.UTF_8)
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws.
            uris.add(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
        }
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "*/*"
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "StudyTimer \u5b58\u6863 $start ~ $end")
        // This lets the receiving app read the content URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is needed because the context may not be an Activity.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val chooser = Intent.createChooser(shareIntent, "\u5bfc\u51fa\u5b58\u6863 $start ~ $end")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
        archiveStatus.value = "\u5df2\u751f\u6210 $start ~ $end \u7684\u5b58\u6863\uff082 \u4e2a CSV + 1 \u4e2a Markdown\uff09"
    } catch (exc: Exception) {
        // A fixed fallback message is used when the exception has no localized message.
        archiveStatus.value = "\u5bfc\u51fa\u5931\u8d25\uff1a${exc.localizedMessage ?: "\u7f51\u7edc\u5f02\u5e38"}"
    } finally {
        // The busy flag is cleared on both success and failure.
        workbenchExportBusy.value = false
    }
}
