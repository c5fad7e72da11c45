/*
 * Holds one car: id, position, class, colour, seat count, plate number, brand and a valid flag. As
 * a Response it also carries a result code and a message. MapUtil reads its position to find the
 * car nearest a start point.
 */
package com.rallevel.car.entity;

/**
 * 车辆实体
 */
public class Car extends Response {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * In degrees; MapUtil passes it with the longitude into its distance formula against a
     * MyLocation start point.
     */
    private double latitude;
    /**
     * The longitude under this spelling, read through getLontitude.
     */
    private double lontitude;
    private String type;// 1经济车，2嘟嘟车
    private String color;
    private String seateCount;
    private String number;
    private String brand;
    /**
     * A primitive, so it stays false until it is set.
     */
    private boolean valid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLontitude() {
        return lontitude;
    }

    public void setLontitude(double lontitude) {
        this.lontitude = lontitude;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSeateCount(String seateCount) {
        this.seateCount = seateCount;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

}
