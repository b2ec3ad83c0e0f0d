/*
 * Loads the archive for the selected month only while the dashboard shows the analytics section;
 * any other section leaves the archive state untouched.
 */
package com.example.todoapp

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

suspend fun archiveLoadEffect(activeSection: MutableState<DashboardSection>, archiveMonth: MutableState<LocalDate>, scope: CoroutineScope, archiveStatus: MutableState<String>, archiveDays: MutableState<List<WorkbenchRangeDay>>) {
    if (activeSection.value == DashboardSection.ANALYTICS) {
        loadArchive(scope, archiveStatus, archiveDays, archiveMonth.value)
    }
}
