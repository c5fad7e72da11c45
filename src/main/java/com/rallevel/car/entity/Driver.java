/*
 * Holds one driver's name, id, phone, position and success rate. It is Serializable, so it can be
 * put into an Intent extra or written as a serialized object.
 */
package com.rallevel.car.entity;

import java.io.Serializable;

/**
 * 司机实体
 */
public class Driver implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String id;
    private String phone;
    /**
     * Primitive doubles, so 0.0 until set; an unset position cannot be told apart from a real 0/0
     * one.
     */
    private double latitude;
    private double longitude;
    /**
     * Kept as a String; nothing here parses it into a number.
     */
    private String driverSuccRate;// 成交率

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDriverSuccRate() {
        return driverSuccRate;
    }

    public void setDriverSuccRate(String driverSuccRate) {
        this.driverSuccRate = driverSuccRate;
    }

}
