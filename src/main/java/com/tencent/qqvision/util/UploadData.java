/*
 * Plain data holder for a statistics upload: ten string fields describing the app and the device.
 * Each field stays null until its setter is called, and nothing here validates or formats the
 * values.
 */
package com.tencent.qqvision.util;

/**
 * 统计上传的数据
 */
public class UploadData {
	private String version;
	private String imei;
	private String netSupplier;
	private String packageId;
	private String softwareVer;
	private String platformName;
	private String platformVer;
	private String manufacturer;
	private String brand;
	private String type;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getNetSupplier() {
		return netSupplier;
	}

	public void setNetSupplier(String netSupplier) {
		this.netSupplier = netSupplier;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getSoftwareVer() {
		return softwareVer;
	}

	public void setSoftwareVer(String softwareVer) {
		this.softwareVer = softwareVer;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public String getPlatformVer() {
		return platformVer;
	}

	public void setPlatformVer(String platformVer) {
		this.platformVer = platformVer;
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

	public void setType(String type) {
		this.type = type;
	}
}
