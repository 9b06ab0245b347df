package com.tencent.qqvision.barcode.core.pdf417.encoder;

/**
 * The mode to use for compacting a sequence of characters.
 * 
 */
public enum Compaction {
	/**
	 * AUTO leaves the choice of compaction to the encoder rather than forcing one mode.
	 */
	AUTO,
	TEXT,
	BYTE,
	NUMERIC
}
