/*
 * Lists task priority levels: UI levels, then DEFAULT, then background levels.
 */
package com.dortarex.mixin.app.net.okserver.task;

public enum Priority {
    UI_TOP, UI_NORMAL, UI_LOW, DEFAULT, BG_TOP, BG_NORMAL, BG_LOW
}
