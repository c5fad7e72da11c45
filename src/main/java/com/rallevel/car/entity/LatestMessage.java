/*
 * Holds one message on an order: a numeric type, its text, its time and a button title. A list of
 * these rides in MyOrders.
 */
package com.rallevel.car.entity;

import java.io.Serializable;

/**
 * 订单的最新消息
 */
public class LatestMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so 0 until set, which differs from the payment type 2.
     */
    private int type;// 2表示需要付款
    private String content;
    private String time;
    private String buttonTitle;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

}
