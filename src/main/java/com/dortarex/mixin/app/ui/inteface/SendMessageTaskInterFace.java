/*
 * Declares four task lifecycle hooks: before running, progress values, a MessageBean result and
 * cancellation.
 */
package com.dortarex.mixin.app.ui.inteface;

import com.dortarex.mixin.app.bean.MessageBean;

public interface SendMessageTaskInterFace {
    void onPreExecute();

    void onPostExecute(MessageBean msg);

    void onCancelled();

    void onProgressUpdate(Integer... values);
}
