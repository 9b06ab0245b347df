/*
 * A return code plus an ordered, initially empty list of recognized objects filled by addResult;
 * this class has no getter for the code.
 */
package com.tencent.qqvision.http;

import java.util.ArrayList;

/**
 * 服务器返回的一组识别结果（result_n）
 */
public class RecogResult {
	private int ret;
	private ArrayList<RecogObject> result = new ArrayList<RecogObject>();

	public void setRet(int ret) {
		this.ret = ret;
	}

	public ArrayList<RecogObject> getResult() {
		return result;
	}

	public void addResult(RecogObject recogObject) {
		result.add(recogObject);
	}
}
