/*
 * The result code and message shared by server replies. The screens here treat result "1" as
 * success and show msg otherwise.
 */
package com.rallevel.car.entity;

import java.io.Serializable;

/**
 * 服务器返回的基本结果
 */
public class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private String result;
    private String msg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
