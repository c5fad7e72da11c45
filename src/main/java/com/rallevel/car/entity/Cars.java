/*
 * Wraps a list of cars together with the result code and message of the reply that carried them.
 */
package com.rallevel.car.entity;

import java.util.List;

/**
 * 车辆列表
 */
public class Cars extends Response {
    private static final long serialVersionUID = 1L;

    private List<Car> carss;

    public List<Car> getCarss() {
        return carss;
    }

    public void setCarss(List<Car> carss) {
        this.carss = carss;
    }

}
