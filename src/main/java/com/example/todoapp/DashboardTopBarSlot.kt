/*
 * Builds the dashboard top bar from shared screen state. On each composition it reads the user,
 * membership, selected date and sync status, wraps the actions in remembered lambdas and hands
 * both to DashboardTopBarContent. Cloud sync passes a full refresh to runPremiumFeature together
 * with the membership state and dialog flags. Manual add clears any voice draft before opening the
 * entry dialog, and the day buttons move the view model's date by one day.
 */
package com.example.todoapp

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * 持有顶部栏所需的全部状态和回调。
 */
internal class DashboardTopBarSlot(
    private val viewModel: TodoViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val user: MutableState<StudyTimerUser?>,
    private val membership: MutableState<StudyTimerMembership?>,
    private val workbenchStatus: MutableState<String>,
    private val dailyPlanStatus: MutableState<String>,
    private val dailyPlanBusy: MutableState<Boolean>,
    private val dailyPlanTitle: MutableState<String>,
    private val dailyPlanPriorities: MutableState<String>,
    private val dailyPlanTargetMinutes: MutableState<String>,
    private val dailyPlanNotes: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val workbenchBusy: MutableState<Boolean>,
    private val workbenchTasks: MutableState<List<WorkbenchTask>>,
    private val workbenchHabits: MutableState<List<WorkbenchHabit>>,
    private val workbenchStats: MutableState<WorkbenchStats?>,
    private val reviewSummary: MutableState<String>,
    private val reviewMood: MutableState<String>,
    private val reviewEnergy: MutableState<String>,
    private val reviewTomorrow: MutableState<String>,
    private val showUserMenuDialog: MutableState<Boolean>,
    private val showMembershipReminderDialog: MutableState<Boolean>,
    private val showMemberCenterDialog: MutableState<Boolean>,
    private val manualVoiceDraft: MutableState<VoiceCommand?>,
    private val showManualEntryDialog: MutableState<Boolean>,
) {
    /**
     * Reads MutableState values during composition, so a change to any of them recomposes the bar.
     */
    @Composable
    operator fun invoke() {
        // Falls back to a fixed label when no user is loaded or the display name is null.
        val displayName = user.value?.displayName ?: "用户"
        val currentMembership = membership.value
        // Shows month and day as two-digit numbers, with no year.
        val selectedDateLabel = viewModel.selectedDate.format(DateTimeFormatter.ofPattern("MM-dd"))
        // True only for days before today; today and future dates give false.
        val isPastDate = viewModel.selectedDate.isBefore(LocalDate.now())
        val syncTone = viewModel.syncTone
        val syncStatus = viewModel.syncStatus
        // 云端同步回调随 scope、viewModel、context 变化重建；
        // 日期切换回调随 viewModel 变化重建；其余回调只创建一次。
        val onCloudSync = remember(scope, viewModel, context) {
            {
                // Built on each click and passed to runPremiumFeature, not called directly here.
                val onRefreshAll = {
                    refreshAllCloudData(
                        viewModel, scope, workbenchStatus, dailyPlanStatus, context,
                        dailyPlanBusy, dailyPlanTitle, dailyPlanPriorities,
                        dailyPlanTargetMinutes, dailyPlanNotes, snackbarHostState,
                        workbenchBusy, workbenchTasks, workbenchHabits, workbenchStats,
                        reviewSummary, reviewMood, reviewEnergy, reviewTomorrow,
                        announce = true,
                    )
                }
                runPremiumFeature(membership, scope, snackbarHostState, showUserMenuDialog, showMembershipReminderDialog, showMemberCenterDialog, "云端同步", onRefreshAll)
            }
        }
        val onManualAdd = remember {
            {
                // The draft is reset before the dialog flag is set, so the dialog opens with no
                // voice draft attached.
                manualVoiceDraft.value = null
                showManualEntryDialog.value = true
            }
        }
        // Reads selectedDate when clicked, not at composition, so repeated taps each step one day
        // from the current date; minusDays and plusDays handle month and year boundaries.
        val onPrevDay = remember(viewModel) { { viewModel.changeDate(viewModel.selectedDate.minusDays(1)) } }
        val onNextDay = remember(viewModel) { { viewModel.changeDate(viewModel.selectedDate.plusDays(1)) } }
        // These only set dialog flags and capture nothing that changes, so remembering them once
        // is enough.
        val onShowMembershipReminder = remember { { showMembershipReminderDialog.value = true } }
        val onShowUserMenu = remember { { showUserMenuDialog.value = true } }

        // Receives plain values plus remembered lambdas, so the content gets the same callback
        // instances across recompositions.
        DashboardTopBarContent(
            displayName = displayName,
            membership = currentMembership,
            selectedDateLabel = selectedDateLabel,
            isPastDate = isPastDate,
            syncTone = syncTone,
            syncStatus = syncStatus,
            onCloudSync = onCloudSync,
            onManualAdd = onManualAdd,
            onPrevDay = onPrevDay,
            onNextDay = onNextDay,
            onShowMembershipReminder = onShowMembershipReminder,
            onShowUserMenu = onShowUserMenu,
        )
    }
}
