package com.calvilor.font.diy;

import android.text.TextUtils;

import com.calvilor.gamecenter.utils.AppUtils;
import com.alrorio.fontcon.x.utils.TTFParser;

import java.io.File;
import java.io.IOException;

/** A TTF file of the user's own (in FontUtils.DIY_DIR): its font name, path and size. */
public class Ttf {
    public String name;
    public String path;
    private long mSize;

    public Ttf(File file) {
        path = file.getAbsolutePath();
        mSize = file.length();
        try {
            TTFParser parser = new TTFParser();
            parser.parse(path);
            name = parser.getFontName();
        } catch (IOException e) {
            // not a readable TrueType file: named after the file below
        }
        if (TextUtils.isEmpty(name)) {
            name = file.getName();
        }
    }

    public String getSize() {
        return AppUtils.getSizeString(mSize);
    }

    public String getFileName() {
        return new File(path).getName();
    }
}
