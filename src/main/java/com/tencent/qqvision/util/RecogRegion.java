/*
 * Static char coordinates plus a font code form one process-wide region; getString formats it as
 * [left,top] -> [right,bottom].
 */
package com.tencent.qqvision.util;

public class RecogRegion
{
    public static char left;
    public static char top;
    public static char right;
    public static char bottom;

    public static int  recogFont;

    public static String getString()
    {
        return "[" + (int) left + "," + (int) top + "] -> [" + (int) right + "," + (int) bottom + "]";
    }
}
