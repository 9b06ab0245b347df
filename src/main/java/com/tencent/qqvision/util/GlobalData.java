/*
 * Holds app-wide constants: the SharedPreferences name and keys, the translation-direction and
 * recognition-font tables, storage paths, addresses for the version check, APK download and
 * feedback, and integer message and storage-status codes.
 */
package com.tencent.qqvision.util;

import android.os.Environment;

/**
 * langTable and langRecogFont both have four entries, and the font comments follow the same
 * language order as the direction codes.
 */
public class GlobalData
{
    // SharedPreferences名称
    public final static String SP_NAME                     = "sosovision_pref";
    // 使用次数
    public final static String SP_KEY_USE_COUNT            = "use_count";
    // 首次启动
    public final static String SP_KEY_FIRST_LAUNCH_VERSION = "first_launch_version";
    // 是否自动保存
    public final static String SP_KEY_AUTO_SAVE            = "auto_save";

    // 日期设置
    public final static String SP_KEY_DATE_OPTION          = "date_index";
    // 语言设置
    public final static String SP_KEY_LANGUAGE_OPTION      = "language_index";

    // 名片次数
    public final static String SP_KEY_CARD_COUNT           = "card_count";
    // OCR次数
    public final static String SP_KEY_OCR_COUNT            = "ocr_count";
    // 其他识别次数
    public final static String SP_KEY_OTHERRECOG_COUNT     = "otherrecog_count";
    // 扫码识别次数
    public final static String SP_KEY_SCAN_COUNT           = "scan_count";

    // ******************* 翻译语言表 ****************
    public final static String langTable[]                 = { "e2c", "c2e", "f2c", "g2c" };  // 注意不要随意修改

    // ****************** 识别语言对应的字库 **************
    public final static int    langRecogFont[]             = { NativeLib.TH_LANGUAGE_ENGLISH, // 英文
    NativeLib.TH_LANGUAGE_SCHINESE,                       // 中文
    NativeLib.TH_LANGUAGE_FRENCH,                         // 法文
    NativeLib.TH_LANGUAGE_GERMAN                          // 德文
                                                           };

    // *********** 媒体存储 ************
    public final static String DIR_STORAGE                 = Environment.getExternalStorageDirectory().getAbsolutePath();  // 存储根目录
    /**
     * DIR_STORAGE is read once, when the class loads, and DIR_QQVision is an absolute path built
     * from it.
     */
    public final static String DIR_QQVision                = DIR_STORAGE + "/Tencent/QQVision";             // QQVision目录
    /**
     * Unlike DIR_QQVision this is a path starting with a slash and without the root, so it has to
     * be appended to a storage root.
     */
    public final static String FILE_DICT                   = "/Tencent/QQVision/Dict/dict_1.0.db";          // 字典库文件路径
    /**
     * SettingActivity passes this to getNewVersionFile, which downloads it via
     * Utils.getDataSource.
     */
    public final static String NEW_APK_URL                 = "http://files.example/msoft/179/24739/79359/SOSOVision.apk";
    /**
     * The text fetched from here is compared as a plain string with the version_num resource.
     */
    public final static String LAST_VERSION_NUM_URL        = "http://updates.example/sosovision.html";
    public final static String baseUrl                     = "http://updates.example/";                       // 主页
    
    // *********** 升级 ****************
    // 最新apk文件
    public final static String FILENAME                    = "SOSOVision";
    /**
     * FILEEXTEND holds the extension without a leading dot.
     */
    public final static String FILEEXTEND                  = "apk";
    
    // *********** activity 消息 ************
    // 成功
    public final static int    MESSAGE_SUCCESS             = 0;
    // 失败
    public final static int    MESSAGE_FAILED              = 1;
    // 搜索结果
    public final static int    MESSAGE_SEARCH              = 2;
    // 保存失败
    public final static int    MESSAGE_SAVE_FAILED         = 3;
    // 网络较弱
    public final static int    MESSAGE_NETWORK_WEAK        = 4;
    // 显示二维码图片
    public final static int    MESSAGE_SHOW_QR_CODE        = 5;
    // 无网络
    public final static int    MESSAGE_NO_NETWORK          = 6;
    // 下载超时
    public final static int    MESSAGE_CONNECT_TIMEOUT     = 7;
    // 保存文件失败
    public final static int    MESSAGE_SAVE_FILE_FAILED    = 8;
    // SD卡未挂载或空间不足
    public final static int    SDCARD_HISTORY_NOT_MOUNTED  = 9;
    /**
     * Codes 9 to 12 separate history storage from auto-save storage, each with a not-mounted case
     * and a no-space case.
     */
    public final static int    SDCARD_HISTORY_NO_SPACE     = 10;
    public final static int    SDCARD_AUTOSAVE_NOT_MOUNTED = 11;
    public final static int    SDCARD_AUTOSAVE_NO_SPACE    = 12;
    //关闭识别结果
    public final static int    CLOSE_RECOG_RESULT          = 13;

    // ****************** 反馈 *******************
    public final static String FEEDBACK_URL                = "http://feedback.example/g/s?aid=wapsupport&fid=826";                               // 反馈URL
    
    // 开始搜索SOSO
    public final static int MESSAGE_SEARCHSOSO    = 14;
}
