package com.dortarex.mixin.app.ui.base;

/**
 * 消息类页面的基类。
 */
public class BaseActivityMessage extends BaseActivity {
}
