/*
 * Serves both an order list reply and an order detail reply, with fields for a list, a single
 * order, its latest messages, the amount owed and sub-orders, plus the inherited result and
 * message. Fields a reply leaves unfilled keep their defaults: null for objects and 0.0 for
 * needMoney.
 */
package com.rallevel.car.entity;

import java.util.List;

/**
 * 订单列表及订单详情
 */
public class MyOrders extends Response {
    private static final long serialVersionUID = 1L;

    private List<Order> orders;
    private Order order;
    private List<LatestMessage> latestMessage;
    private double needMoney;
    private List<Order> subOrders;

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public List<LatestMessage> getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(List<LatestMessage> latestMessage) {
        this.latestMessage = latestMessage;
    }

    public double getNeedMoney() {
        return needMoney;
    }

    public void setNeedMoney(double needMoney) {
        this.needMoney = needMoney;
    }

    public List<Order> getSubOrders() {
        return subOrders;
    }

    public void setSubOrders(List<Order> subOrders) {
        this.subOrders = subOrders;
    }

}
