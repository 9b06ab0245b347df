package com.tencent.qqvision.main;

/**
 * Receives the index of the view where scrolling comes to rest.
 */
public interface OnViewChangeListener {
	/**
	 * 滑动监听接口
	 * 当view停留在某个位置时，获取该view对应的下标，告诉监听器
	 *  
	 * @param aIndex the index of view
	 */
	public void OnViewChange(int aIndex);
}
