package com.evrovan.ebauth.biz.api;

import com.evrovan.ebauth.biz.bean.NoBodyEntity;

import i6.f_2;
import i6.r_2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import k5.b0_2;
import k5.d0_2;

public final class NoBodyConverterFactory extends f_2.a_2 {
    public static NoBodyConverterFactory create() {
        return new NoBodyConverterFactory();
    }

    @Override
    public f_2<d0_2, ?> responseBodyConverter(Type type, Annotation[] annotations, r_2 retrofit) {
        if (NoBodyEntity.class.equals(type)) {
            // 无响应体的接口直接返回 null
            return new f_2<d0_2, Object>() {
                public Object convert(d0_2 value) {
                    return null;
                }
            };
        }
        return null;
    }

    @Override
    public f_2<?, b0_2> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, r_2 retrofit) {
        return null;
    }

    @Override
    public f_2<?, String> stringConverter(Type type, Annotation[] annotations, r_2 retrofit) {
        return null;
    }
}
