package com.tencent.qqvision.util;

public class NativeLib
{
	static{
		// The library is loaded on first use of this class. If it cannot be found, loading throws
		// UnsatisfiedLinkError.
		System.loadLibrary("NativeLib");
	}

	public static native int OcrInit();
	public static native void  OcrTerm();
	public static native int OcrSetImage(byte[] m_pSrcImg, int Width, int Height);	// download image to phone data structure
	public static native int OcrRecogImage(int ImageIndex, OcrResChar[] ResChar);  		// recognize for the whole image
	public static native int OcrRecogRegion(Class<RecogRegion> RecogRegion, OcrResChar[] ResChar);  // recognize for a region
	public static native int OcrRecogCenter(Class<RecogRegion> RecogRegion, OcrResChar[] ResChar);
	public static native int CardRecogRegion(int Language, CardResChar[] ResChar);

	
	/**
	 * These fields are not final, and GlobalData.langRecogFont copies their values at class init.
	 * For reference, 256*16 = 4096 and 256*128 = 32768.
	 */
	public static int  TH_LANGUAGE_AUTO		  =		0 		;// automatic detect language
	public static int    TH_LANGUAGE_SCHINESE =		1 	 	;// chinese (Simplified)
	public static int  TH_LANGUAGE_TCHINESE	  =		2		;  // chinese (Traditional)
	public static int  TH_LANGUAGE_ENGLISH    =		256 	 ; //LATIN_ENGLISH		(ENGLISH)   (English)
	public static int  TH_LANGUAGE_FRENCH     =		256*16 	 ; //LATIN_FRENCH	(French)
	public static int  TH_LANGUAGE_GERMAN     =		256*128 	 ; //LATIN_GERMAN	(German)

	public static int resSize;
}
