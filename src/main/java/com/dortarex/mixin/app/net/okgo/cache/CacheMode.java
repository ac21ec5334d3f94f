package com.dortarex.mixin.app.net.okgo.cache;

/**
 * 缓存模式
 */
public enum CacheMode {
    /**
     * 默认模式，按照http协议的逻辑来使用缓存
     */
    DEFAULT,
    /**
     * 不使用缓存
     */
    NO_CACHE,
    /**
     * 先请求网络，如果请求网络失败，则读取缓存
     */
    REQUEST_FAILED_READ_CACHE,
    /**
     * 如果缓存不存在才请求网络，否则使用缓存
     */
    IF_NONE_CACHE_REQUEST,
    /**
     * 先使用缓存，不管是否存在，仍然请求网络
     */
    FIRST_CACHE_THEN_REQUEST
}
