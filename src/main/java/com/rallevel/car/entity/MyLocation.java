/*
 * Carries a trip's start and end coordinates, their address names and a car type.
 * ReceiverCustomerActivity reads it from an Intent extra and passes it to the order request, which
 * is why it is Serializable. MapUtil measures from its start point.
 */
package com.rallevel.car.entity;

import java.io.Serializable;

/**
 * 起点和终点
 */
public class MyLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All four coordinates default to 0.0 until they are set.
     */
    private double startLatitude;
    private double startLongitude;
    private double endLatitude;
    private double endLongitude;
    /**
     * The names start as empty strings rather than null, so showing them before they are set never
     * prints "null". A setter can still store null.
     */
    private String startAddressName = "";
    private String endAddressName = "";
    private String carType;

    public double getStartLatitude() {
        return startLatitude;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public void setEndLatitude(double endLatitude) {
        this.endLatitude = endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public void setEndLongitude(double endLongitude) {
        this.endLongitude = endLongitude;
    }

    public String getStartAddressName() {
        return startAddressName;
    }

    public void setStartAddressName(String startAddressName) {
        this.startAddressName = startAddressName;
    }

    public String getEndAddressName() {
        return endAddressName;
    }

    public void setEndAddressName(String endAddressName) {
        this.endAddressName = endAddressName;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

}
