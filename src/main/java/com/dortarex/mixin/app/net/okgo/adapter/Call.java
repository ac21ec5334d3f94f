package com.dortarex.mixin.app.net.okgo.adapter;

/**
 * 一次请求，交给 CallAdapter 适配成其他类型
 *
 * @param <T> 请求结果的类型
 */
public interface Call<T> {
}
