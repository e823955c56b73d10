/*
 * Reads the table directory at the start of an sfnt font file to find the "name" table, then scans
 * that table's records for family names. Each candidate is decoded and ranked, and the lowest rank
 * wins. parse checks the version tag, takes the name table's offset from the directory and hands
 * it to readFamilyName, which calls rank to order records and decode to turn their bytes into
 * text. getFontName returns what the last parse stored, and the file is closed whether or not
 * parsing throws.
 */
package com.alrorio.fontcon.x.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * Reads the family name of a TrueType/OpenType font from its "name" table.
 */
public class TTFParser {

    /**
     * The three sfnt version values accepted; any other first word makes parse throw before the
     * directory is read.
     */
    private static final int SFNT_TRUETYPE = 0x00010000;
    private static final int SFNT_TRUE = 0x74727565; // 'true'
    private static final int SFNT_OTTO = 0x4F54544F; // 'OTTO'
    private static final int TAG_NAME = 0x6E616D65; // 'name'

    private static final int NAME_ID_FAMILY = 1;

    private static final int PLATFORM_UNICODE = 0;
    private static final int PLATFORM_MAC = 1;
    private static final int PLATFORM_WINDOWS = 3;

    private static final int MAC_ENCODING_SIMPLIFIED_CHINESE = 25;
    private static final int WINDOWS_LANG_ZH_CN = 0x0804;
    private static final int WINDOWS_LANG_EN_US = 0x0409;

    private String mFontName;

    /**
     * Parses the font file at path; afterwards getFontName() gives its family name
     * (the Chinese name when the font has one), or null when the font names none.
     */
    public void parse(String path) throws IOException {
        // Cleared first so that a parse that throws leaves getFontName returning null instead of
        // the previous font's name.
        mFontName = null;
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            int version = file.readInt();
            if (version != SFNT_TRUETYPE && version != SFNT_TRUE && version != SFNT_OTTO) {
                throw new IOException("not a TrueType font: " + path);
            }
            // The offset table is 12 bytes: the 4-byte version just read, this count, then three
            // shorts skipped below, so the directory starts at byte 12.
            int numTables = file.readUnsignedShort();
            file.skipBytes(6); // searchRange, entrySelector, rangeShift
            long nameOffset = -1;
            // Each directory record is 16 bytes (tag, checksum, offset, length), read in order;
            // the loop stops at the first 'name' tag.
            for (int i = 0; i < numTables; i++) {
                int tag = file.readInt();
                file.readInt(); // checksum
                // The offset is unsigned 32-bit; masking keeps e.g. 0x80000000 as 2147483648
                // instead of a negative int, which the -1 "not found" check below would mistake
                // for a missing table.
                long offset = file.readInt() & 0xFFFFFFFFL;
                file.readInt(); // length
                if (tag == TAG_NAME) {
                    nameOffset = offset;
                    break;
                }
            }
            if (nameOffset < 0) {
                throw new IOException("no name table: " + path);
            }
            mFontName = readFamilyName(file, nameOffset);
        } finally {
            file.close();
        }
    }

    public String getFontName() {
        return mFontName;
    }

    /**
     * The name table starts with format, count and a string-storage offset relative to the table
     * start; the 12-byte records follow from tableOffset + 6.
     */
    private static String readFamilyName(RandomAccessFile file, long tableOffset) throws IOException {
        file.seek(tableOffset);
        file.readUnsignedShort(); // format
        int count = file.readUnsignedShort();
        long stringOffset = tableOffset + file.readUnsignedShort();
        String best = null;
        int bestRank = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            // Seeks to each record explicitly because reading a string below moves the file
            // pointer away from the record list; 12L keeps the arithmetic in long.
            file.seek(tableOffset + 6 + 12L * i);
            int platformId = file.readUnsignedShort();
            int encodingId = file.readUnsignedShort();
            int languageId = file.readUnsignedShort();
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            // Only family-name records with some bytes are considered.
            if (nameId != NAME_ID_FAMILY || length == 0) {
                continue;
            }
            int rank = rank(platformId, encodingId, languageId);
            // Records that cannot beat the current best are skipped without reading their string;
            // on a tie the first record seen stays.
            if (rank >= bestRank) {
                continue;
            }
            byte[] bytes = new byte[length];
            file.seek(stringOffset + offset);
            file.readFully(bytes);
            String name = decode(bytes, platformId, encodingId);
            // A name that decodes to null or only blanks leaves best and bestRank unchanged, so a
            // worse-ranked later record can still supply the name.
            if (name != null && name.trim().length() > 0) {
                best = name.trim();
                bestRank = rank;
            }
        }
        return best;
    }

    /** Lower is better: a Chinese name first, then English, then any other record. */
    private static int rank(int platformId, int encodingId, int languageId) {
        // Worked ranks: Windows zh-CN 0, Mac encoding 25 gives 1, Windows en-US 2, Mac encoding 0
        // gives 3, other Windows 4, Unicode platform 5, other Mac 6, any other platform 7.
        if (platformId == PLATFORM_WINDOWS) {
            if (languageId == WINDOWS_LANG_ZH_CN) {
                return 0;
            }
            return languageId == WINDOWS_LANG_EN_US ? 2 : 4;
        }
        if (platformId == PLATFORM_MAC) {
            if (encodingId == MAC_ENCODING_SIMPLIFIED_CHINESE) {
                return 1;
            }
            return encodingId == 0 ? 3 : 6;
        }
        return platformId == PLATFORM_UNICODE ? 5 : 7;
    }

    /**
     * Unicode and Windows records are UTF-16BE, Mac encoding 25 is read as GBK and other Mac
     * encodings as ISO-8859-1; any other platform gives null, which readFamilyName skips.
     */
    private static String decode(byte[] bytes, int platformId, int encodingId) {
        try {
            if (platformId == PLATFORM_UNICODE || platformId == PLATFORM_WINDOWS) {
                return new String(bytes, "UTF-16BE");
            }
            if (platformId == PLATFORM_MAC) {
                return new String(bytes, encodingId == MAC_ENCODING_SIMPLIFIED_CHINESE ? "GBK" : "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return null;
    }
}
