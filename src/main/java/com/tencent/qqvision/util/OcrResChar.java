/*
 * Per-character recognition record: code, spaceBefore and four box edges, all stored as chars.
 */
package com.tencent.qqvision.util;

public class OcrResChar 
    {
	public    char  code;
	public    char  spaceBefore;
	public    char  top;
	public    char  bottom;
	public    char  left;
	public    char  right;
	};
