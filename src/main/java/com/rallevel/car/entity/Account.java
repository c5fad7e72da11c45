/*
 * Holds an account's two balances as strings, on top of whatever Response carries; the getters and
 * setters only read and write the two fields, with no parsing.
 */
package com.rallevel.car.entity;

public class Account extends Response {
    private static final long serialVersionUID = 1L;

    private String moneyRest;// 可用余额
    private String moneyRestReward;// 奖励余额

    public String getMoneyRest() {
        return moneyRest;
    }

    public void setMoneyRest(String moneyRest) {
        this.moneyRest = moneyRest;
    }

    public String getMoneyRestReward() {
        return moneyRestReward;
    }

    public void setMoneyRestReward(String moneyRestReward) {
        this.moneyRestReward = moneyRestReward;
    }

}
