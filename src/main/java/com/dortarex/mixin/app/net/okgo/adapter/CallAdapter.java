package com.dortarex.mixin.app.net.okgo.adapter;

public interface CallAdapter<T> {

    /**
     * 创建 body 的具体操作
     *
     @param <R> 泛型接口
     @return 创建的 body
     */
    <R> T adapt(Call<R> call);
}
