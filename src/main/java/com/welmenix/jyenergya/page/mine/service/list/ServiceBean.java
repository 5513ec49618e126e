package com.welmenix.jyenergya.page.mine.service.list;

/**
 * An after-sale (repair) order as the server lists it (mnt/{PID}/aftersaleorder). The keys are
 * the ones the order is created with, plus serial, status, createTime and log from the server.
 */
public class ServiceBean {
    private String serial;
    private String orderId;
    private String resourceId;
    /**
     * Device type name of the order.
     */
    private String name;
    /**
     * 0 submitted, 1 processing, 2 resolved, 3 closed.
     */
    private int status;
    private String createTime;
    /**
     * Comma-separated uploaded image names and https video links.
     */
    private String images;
    private String desc;
    private String userName;
    private String userPhone;
    private String userAddr;
    private String userEmail;
    /**
     * The order's history as a JSON array of string arrays.
     */
    private String log;

    public String getSerial() {
        return serial;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * Never null: "" when the order names no device.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public int getStatus() {
        return status;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Never null: "" when nothing was uploaded.
     */
    public String getImages() {
        return images == null ? "" : images;
    }

    public String getDesc() {
        return desc;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserAddr() {
        return userAddr;
    }

    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Never null: "" when the order has no history yet.
     */
    public String getLog() {
        return log == null ? "" : log;
    }
}
