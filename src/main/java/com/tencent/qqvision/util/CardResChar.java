/*
 * Result record holding four char box edges, wClass and an 80-char buffer.
 */
package com.tencent.qqvision.util;

public class CardResChar
{
    public char     top;
    public char     bottom;
    public char     left;
    public char     right;
    public char     wClass;
    public char[]   String = new char[80];
}
