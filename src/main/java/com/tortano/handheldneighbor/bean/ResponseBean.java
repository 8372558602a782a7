package com.tortano.handheldneighbor.bean;

import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import java.lang.reflect.Type;

public class ResponseBean<T> {
    public Status status;
    public T bizobj;

    public static class Status {
        public String err_code;
        public String err_msg;
    }

    /**
     * The type ResponseBean<c>, so fastjson parses bizobj as a c.
     */
    public static Type getTypeObj(Class<?> c) {
        return new ParameterizedTypeImpl(new Type[]{c}, null, ResponseBean.class);
    }
}
