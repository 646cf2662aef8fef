/*
 * Lets Retrofit accept endpoints whose response body is ignored: for the NoBodyEntity result type
 * it supplies a converter that returns null, and for every other type it declines so the next
 * registered factory handles it. It must be registered before Gson, because Retrofit asks
 * factories in order and Gson accepts any type.
 */
package com.evrovan.ebauth.biz.api;

import com.evrovan.ebauth.biz.bean.NoBodyEntity;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public final class NoBodyConverterFactory extends Converter.Factory {
    public static NoBodyConverterFactory create() {
        return new NoBodyConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (NoBodyEntity.class.equals(type)) {
            // 无响应体的接口直接返回 null
            return new Converter<ResponseBody, Object>() {
                public Object convert(ResponseBody value) {
                    return null;
                }
            };
        }
        // Returning null tells Retrofit this factory cannot convert the type and the next factory
        // should be tried.
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Declines all request bodies, so @Body parameters are serialized by a later factory.
        return null;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return null;
    }
}
