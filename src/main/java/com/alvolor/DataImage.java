package com.alvolor;

/**
 * One text block found on a translated photo: the pen position (x, y, y being the text baseline)
 * and width of the block in bitmap pixels, with its source text and translation.
 */
public class DataImage {
    public int x;
    public int y;
    public int width;
    public String source_text;
    public String target_text;
}
