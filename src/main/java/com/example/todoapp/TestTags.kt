/*
 * Defines one object of compile-time string constants grouped by prefix: AUTH, DASHBOARD, NAV,
 * WORKBENCH, TIMER, MANUAL_DIALOG, FOCUS, REVIEW, MEMBER, plus a few standalone entries. Each
 * value is its constant's name in lower case, so a string can be traced back to its constant by
 * eye.
 */
package com.example.todoapp

/**
 * Every member is a const val, so Kotlin inlines the literal at each use site. A changed value
 * reaches other modules only when they are recompiled. All values here are distinct, and a new
 * entry must keep it so, or two names would share one string.
 */
object TestTags {
    const val AUTH_USERNAME_INPUT = "auth_username_input"
    const val AUTH_PASSWORD_INPUT = "auth_password_input"
    const val AUTH_SUBMIT_BUTTON = "auth_submit_button"
    const val AUTH_MODE_TOGGLE_BUTTON = "auth_mode_toggle_button"
    const val DASHBOARD_ROOT = "dashboard_root"
    const val NAV_OVERVIEW = "nav_overview"
    const val NAV_WORKBENCH = "nav_workbench"
    const val NAV_TIMER = "nav_timer"
    const val NAV_ANALYTICS = "nav_analytics"
    const val WORKBENCH_REFRESH_PLAN_BUTTON = "workbench_refresh_plan_button"
    const val WORKBENCH_SAVE_PLAN_BUTTON = "workbench_save_plan_button"
    /**
     * This is a different string from REVIEW_SAVE_BUTTON, so the two are not interchangeable.
     */
    const val WORKBENCH_SAVE_REVIEW_BUTTON = "workbench_save_review_button"
    const val WORKBENCH_TAB_PLAN = "workbench_tab_plan"
    const val WORKBENCH_TAB_TASKS = "workbench_tab_tasks"
    const val WORKBENCH_TAB_HABITS = "workbench_tab_habits"
    const val WORKBENCH_TAB_REVIEW = "workbench_tab_review"
    const val WORKBENCH_PLAN_TITLE_INPUT = "workbench_plan_title_input"
    const val WORKBENCH_PLAN_PRIORITY_INPUT = "workbench_plan_priority_input"
    const val WORKBENCH_TASK_INPUT = "workbench_task_input"
    const val WORKBENCH_ADD_TASK_BUTTON = "workbench_add_task_button"
    const val WORKBENCH_HABIT_INPUT = "workbench_habit_input"
    const val WORKBENCH_ADD_HABIT_BUTTON = "workbench_add_habit_button"
    const val WORKBENCH_REVIEW_SUMMARY_INPUT = "workbench_review_summary_input"
    const val WORKBENCH_PLAN_EDIT_BUTTON = "workbench_plan_edit_button"
    /**
     * This differs from TIMER_MANUAL_ENTRY_BUTTON, so using one for the other points at a
     * different string.
     */
    const val MANUAL_ENTRY_BUTTON = "manual_entry_button"
    const val TIMER_START_NOW_BUTTON = "timer_start_now_button"
    const val TIMER_MANUAL_ENTRY_BUTTON = "timer_manual_entry_button"
    const val TIMER_ADD_PENDING_BUTTON = "timer_add_pending_button"
    const val TIMER_TASK_INPUT = "timer_task_input"
    const val TIMER_EXPECTATION_INPUT = "timer_expectation_input"
    const val MANUAL_DIALOG_TASK_INPUT = "manual_dialog_task_input"
    const val MANUAL_DIALOG_RESULT_INPUT = "manual_dialog_result_input"
    const val MANUAL_DIALOG_SAVE_BUTTON = "manual_dialog_save_button"
    const val FOCUS_RUNNING_NOTES_INPUT = "focus_running_notes_input"
    const val FOCUS_FINISH_BUTTON = "focus_finish_button"
    /**
     * This is distinct from FOCUS_FINISH_BUTTON, so the finish step and its confirmation carry
     * separate identifiers.
     */
    const val FOCUS_CONFIRM_FINISH_BUTTON = "focus_confirm_finish_button"
    const val REVIEW_ACTUAL_INPUT = "review_actual_input"
    const val REVIEW_SAVE_BUTTON = "review_save_button"
    const val USER_MENU_BUTTON = "user_menu_button"
    const val SYNC_BUTTON = "sync_button"
    const val MEMBER_LICENSE_INPUT = "member_license_input"
    const val MEMBER_REDEEM_BUTTON = "member_redeem_button"
    const val MEMBER_REFRESH_BUTTON = "member_refresh_button"
}
