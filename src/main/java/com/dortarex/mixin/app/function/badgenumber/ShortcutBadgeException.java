package com.dortarex.mixin.app.function.badgenumber;

/**
 * Shortcut Badge Exception
 *
 */
public class ShortcutBadgeException extends Exception {
    /**
     *
     * @param string
     *            string exception
     */
    public ShortcutBadgeException(String string) {
        // Carries only a message string; no cause is attached.
        super(string);
    }
}
