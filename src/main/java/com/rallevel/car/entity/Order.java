/*
 * Holds one ride order as the client receives it: places and times, fees kept as strings, money
 * totals kept as doubles, the assigned driver and car, and integer state and type codes. Two
 * helpers turn a state code or a type code into a Chinese display label. Both work on the argument
 * they are given, not on this order's own fields, so callers pass getState() or getOrderType()
 * themselves. DuduService reads the state of the first polled order to decide whether to open the
 * finish screen or stop polling.
 */
package com.rallevel.car.entity;

/**
 * 订单实体
 */
public class Order extends Response {
    private static final long serialVersionUID = 1L;
    private String id;
    private String accountRemainValue;
    private String address;
    private String appraise;
    private String carFee;
    private String createOrderTime;
    private String getOnCarTime;
    private String managerFee;
    private String startPlace;
    private String endPlace;
    /**
     * Status code that getStateString groups into ranges; DuduService treats 2 as driver accepted
     * and 10 or more as terminal.
     */
    private int state;
    private Driver driver;
    private Car car;
    /**
     * isNow and isSelf are string flags; no code here parses them.
     */
    private String isNow;
    private String isSelf;
    /**
     * These totals are doubles while carFee and managerFee are strings, so callers must parse
     * those before doing arithmetic with them.
     */
    private double moneyConsumTotal;
    private double moneyRewardConsumTotal;
    private String telephone;
    private String userName;
    /**
     * Type code that getOrderString labels for 0 to 5; other values get no label.
     */
    private int orderType;
    private String cacleTime;
    private double startMoney;// 起步价（公里）
    private double orderBaseMoney;// 起步费（元）
    private double driverMoney;// 司机补贴
    private double driveMoney;// 低速补贴
    private double otherMoney;// 其它费用
    private double restMoney;// 剩余金额
    private int subOrders;// 子订单数
    
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public Car getCar() {
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public String getCreateOrderTime() {
        return createOrderTime;
    }

    public void setCreateOrderTime(String createOrderTime) {
        this.createOrderTime = createOrderTime;
    }

    public String getGetOnCarTime() {
        return getOnCarTime;
    }

    public void setGetOnCarTime(String getOnCarTime) {
        this.getOnCarTime = getOnCarTime;
    }

    public String getCarFee() {
        return carFee;
    }

    public void setCarFee(String carFee) {
        this.carFee = carFee;
    }

    public String getAccountRemainValue() {
        return accountRemainValue;
    }

    public void setAccountRemainValue(String accountRemainValue) {
        this.accountRemainValue = accountRemainValue;
    }

    public String getManagerFee() {
        return managerFee;
    }

    public void setManagerFee(String managerFee) {
        this.managerFee = managerFee;
    }

    public String getAppraise() {
        return appraise;
    }

    public void setAppraise(String appraise) {
        this.appraise = appraise;
    }

    public String getIsNow() {
        return isNow;
    }

    public void setIsNow(String isNow) {
        this.isNow = isNow;
    }

    public String getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(String isSelf) {
        this.isSelf = isSelf;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public void setStartPlace(String startPlace) {
        this.startPlace = startPlace;
    }

    public String getEndPlace() {
        return endPlace;
    }

    public void setEndPlace(String endPlace) {
        this.endPlace = endPlace;
    }

    public double getMoneyConsumTotal() {
        return moneyConsumTotal;
    }

    public void setMoneyConsumTotal(double moneyConsumTotal) {
        this.moneyConsumTotal = moneyConsumTotal;
    }

    public double getMoneyRewardConsumTotal() {
        return moneyRewardConsumTotal;
    }

    public void setMoneyRewardConsumTotal(double moneyRewardConsumTotal) {
        this.moneyRewardConsumTotal = moneyRewardConsumTotal;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public String getCacleTime() {
        return cacleTime;
    }

    public void setCacleTime(String cacleTime) {
        this.cacleTime = cacleTime;
    }

    public double getStartMoney() {
        return startMoney;
    }

    public void setStartMoney(double startMoney) {
        this.startMoney = startMoney;
    }

    public double getOrderBaseMoney() {
        return orderBaseMoney;
    }

    public void setOrderBaseMoney(double orderBaseMoney) {
        this.orderBaseMoney = orderBaseMoney;
    }

    public double getDriverMoney() {
        return driverMoney;
    }

    public void setDriverMoney(double driverMoney) {
        this.driverMoney = driverMoney;
    }

    public double getDriveMoney() {
        return driveMoney;
    }

    public void setDriveMoney(double driveMoney) {
        this.driveMoney = driveMoney;
    }

    public double getOtherMoney() {
        return otherMoney;
    }

    public void setOtherMoney(double otherMoney) {
        this.otherMoney = otherMoney;
    }

    public double getRestMoney() {
        return restMoney;
    }

    public void setRestMoney(double restMoney) {
        this.restMoney = restMoney;
    }

    public int getSubOrders() {
        return subOrders;
    }

    public void setSubOrders(int subOrders) {
        this.subOrders = subOrders;
    }

    /**
     * Maps a state to a label by range: 1 or below (negatives included) waiting for a driver, 2 to
     * 3 awaiting payment, 4 to 6 in progress, 7 completed, 11 and above cancelled. For example, 5
     * gives in progress, while 8, 9 and 10 match no branch.
     */
    public String getStateString(int orderState) {
        String str = "";
        
        // The branches are tested in order but the ranges do not overlap, and 7 is the only single
        // value with its own label.
        if (orderState<=1) {
            str = "等待司机接单中";
        } else if (orderState >= 2 && orderState < 4) {
            str = "等待付款";
        } else if (orderState >= 4 && orderState < 7) {
            str = "进行中";
        } else if (7 == orderState) {
            str = "已完成";
        }else if(orderState >= 11){
        	str = "已取消";
        }
        
        // Unlabelled codes such as 9 come back as the empty string, never null.
        return str;
    }
    /**
     * 获取订单类型
     */
    public String getOrderString(int orderT) {
        // Any code outside 0 to 5 leaves this empty and it is returned as is; for example, 1 gives
        // the ride-now label and 4 the airport pickup label.
        String ss = "";
        switch (orderT) {
            case 0:
                ss = "预约用车";
                break;
            case 1:
                ss = "马上用车";
                break;
            case 2:
                ss = "每日用车";
                break;
	        case 3:
	            ss = "限行日用车";
	            break;
	        case 4:
	            ss = "接机";
	            break;
	        case 5:
	            ss = " 送机";
	            break;
        }
        return ss;
    }
    
}
