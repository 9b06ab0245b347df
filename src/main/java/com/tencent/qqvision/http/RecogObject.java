/*
 * Mutable holder for one recognized object from the server reply: scalar fields are set one by
 * one, and two lists grow through addDetail and addOperation.
 */
package com.tencent.qqvision.http;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 服务器返回的一个识别对象
 */
public class RecogObject {
	private String type;
	private String position; // "x1,y1,x2,y2"
	private String name;
	private Bitmap snapshot;
	/**
	 * Both lists start empty rather than null, and their getters return these same list objects,
	 * so a caller's edits change this object.
	 */
	private ArrayList<String> detailArray = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> operations = new ArrayList<HashMap<String, String>>();
	private String url;
	private String urlCode;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(Bitmap snapshot) {
		this.snapshot = snapshot;
	}

	public ArrayList<String> getDetailArray() {
		return detailArray;
	}

	public void addDetail(String detail) {
		detailArray.add(detail);
	}

	public ArrayList<HashMap<String, String>> getOperations() {
		return operations;
	}

	/**
	 * Each operation map is appended in call order; duplicates are kept.
	 */
	public void addOperation(HashMap<String, String> operation) {
		operations.add(operation);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlCode() {
		return urlCode;
	}

	public void setUrlCode(String urlCode) {
		this.urlCode = urlCode;
	}
}
