/*
 * The login reply, adding the session id. The tests expect "0" here when a login is refused.
 */
package com.rallevel.car.entity;

/**
 * 登录结果
 */
public class UserInfo extends Response {
    private static final long serialVersionUID = 1L;

    private String session_id;

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

}
