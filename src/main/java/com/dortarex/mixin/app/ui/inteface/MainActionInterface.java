/*
 * Declares one hook, onMainDestroy, taking no arguments and returning nothing.
 */
package com.dortarex.mixin.app.ui.inteface;

public interface MainActionInterface {
    void onMainDestroy();
}
