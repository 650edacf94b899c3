/*
 * Plain data holder for basic phone details: board, manufacturer, brand, model, IMEI, IMSI and two
 * version strings, set and read only through its getters and setters. The setters store values
 * exactly as given, with no checks or conversion.
 */
package com.obnoria.mcc.base.vo;

/**
 * 功 能: 手机基本信息
 */
public class MobileInfo {
    /**
     * Every field starts as null, so an instance that is created but never filled returns null
     * from each getter, and readers must handle that.
     */
    private String board;
    private String manufacturer;
    private String brand;
    private String model;
    private String imei;
    private String imsi;
    private String version;
    private String versionRelease;

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionRelease() {
        return versionRelease;
    }

    public void setVersionRelease(String versionRelease) {
        this.versionRelease = versionRelease;
    }
}
