/*
 * Declares a single callback with no arguments and no result, invoked through call().
 */
package com.dortarex.mixin.app.ui.inteface;

public interface Callback {

    /**
     * 回调方法
     */
    public void call();
}
