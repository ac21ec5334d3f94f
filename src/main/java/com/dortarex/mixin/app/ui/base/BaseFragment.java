package com.dortarex.mixin.app.ui.base;

import android.support.v4.app.Fragment;

/**
 * 主页面各标签页的基类。
 */
public class BaseFragment extends Fragment {
}
