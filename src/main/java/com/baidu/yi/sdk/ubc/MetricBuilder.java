package com.baidu.yi.sdk.ubc;

import com.baidu.yi.sdk.ubc.util.BytesUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * MetricBuilder used to manage data which includes the type & length, and form
 * data to specific type
 */
public class MetricBuilder {
    /**
     * The buffer grows in BUFFER_BLOCK_SIZE steps. mBufferLength is its capacity and
     * mContentLength counts the bytes written so far, so mContentLength never exceeds
     * mBufferLength.
     */
    private ByteBuffer mMetricBuffer;
    private final int BUFFER_BLOCK_SIZE = 16;
    private int mBufferLength;
    private int mContentLength;

    private ByteOrder mByteOrder;

    private long mMetricId;

    public final static int SIZE_SHORT = 2;
    public final static int SIZE_USHORT = 2;
    public final static int SIZE_INT = 4;
    public final static int SIZE_UINT = 4;
    public final static int SIZE_FLOAT = 4;
    public final static int SIZE_DOUBLE = 8;
    public final static int SIZE_CHAR = 1;
    public final static int SIZE_UCHAR = 1;

    /**
     * construct a new MetricBuilder object with specific metric id
     */
    public MetricBuilder(long metricId) {
        mMetricId = metricId;
        // Native order, so every multi-byte field is laid out the way the device itself stores it,
        // and the bytes differ between little- and big-endian devices.
        mByteOrder = ByteOrder.nativeOrder();
        reset();
    }

    /**
     * construct a new MetricBuilder object with specific metric id and time stamp,
     * the data type is INT, CHAR, SHORT
     */
    public MetricBuilder(long metricId, int tempampsec, byte flag, short lag) {
        this(metricId);
        // Layout is INT, CHAR, SHORT, which is 4 + 1 + 2 = 7 bytes.
        appendINT(tempampsec).appendCHAR(flag).appendSHORT(lag);
    }

    /**
     * construct a new MetricBuilder object with specific metric id and time stamp,
     * the data type is INT, CHAR, CHAR, SHORT
     */
    public MetricBuilder(long metricId, int timestamp, byte str1, byte str2, short flag) {
        this(metricId);
        // Layout is INT, CHAR, CHAR, SHORT, which is 4 + 1 + 1 + 2 = 8 bytes.
        appendINT(timestamp).appendCHAR(str1).appendCHAR(str2).appendSHORT(flag);
    }

    /**
     * construct a new MetricBuilder object with specific metric id and time stamp,
     * the data type is INT, STRINGZ, STRINGZ, SHORT
     */
    public MetricBuilder(long metricId, int timestamp, String str1, String str2, short flag) {
        this(metricId);
        // Each string is a 4-byte length followed by its UTF-8 bytes, with no terminator. For
        // example, "ab" and "" give 4 + (4 + 2) + 4 + 2 = 16 bytes.
        appendINT(timestamp).appendStringZ(str1).appendStringZ(str2).appendSHORT(flag);
    }

    /**
     * reset the MetricBuilder after construct
     */
    private void reset() {
        // Any earlier content is discarded and the capacity returns to one block.
        mMetricBuffer = ByteBuffer.allocate(BUFFER_BLOCK_SIZE);
        mMetricBuffer.order(mByteOrder);
        mBufferLength = BUFFER_BLOCK_SIZE;
        mContentLength = 0;
    }

    /**
     * get metric id corresponding to this metric
     */
    public long getMetricId() {
        return mMetricId;
    }

    /**
     * append an int element and type is: INT
     */
    public MetricBuilder appendINT(int value) {
        // prepareBuffer must run before the put, or the fixed-size heap buffer throws
        // BufferOverflowException once it is full.
        prepareBuffer(SIZE_INT);
        mMetricBuffer.putInt(value);
        mContentLength += SIZE_INT;
        return this;
    }

    /**
     * append an uint element and type is: UINT
     */
    private MetricBuilder appendUINT(long value) {
        prepareBuffer(SIZE_INT);
        // The value is widened to 8 bytes. On little-endian the low 32 bits are bytes 0..3, so
        // only those are copied.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(mByteOrder);
        byteBuffer.putLong(value);
        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            mMetricBuffer.put(byteBuffer.array(), 0, SIZE_UINT);
        } else {
            mMetricBuffer.put(BytesUtil.reverse(byteBuffer.array(), 4, SIZE_UINT));
        }

        mContentLength += SIZE_INT;
        return this;
    }

    /**
     * append a byte element
     */
    private MetricBuilder appendCHAR(byte value) {
        prepareBuffer(SIZE_CHAR);
        mMetricBuffer.put(value);
        mContentLength += SIZE_CHAR;
        return this;
    }

    /**
     * append a char element and type is: UCHAR
     */
    private MetricBuilder appendUCHAR(char value) {
        prepareBuffer(SIZE_UCHAR);
        // A char takes 2 bytes. The low byte sits at index 0 on little-endian and at index 1 on
        // big-endian, so only the low 8 bits are kept: 0x0141 becomes 0x41.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(mByteOrder);
        byteBuffer.putChar(value);

        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            mMetricBuffer.put(byteBuffer.array(), 0, SIZE_UCHAR);
        } else {
            mMetricBuffer.put(byteBuffer.array(), 1, SIZE_UCHAR);
        }
        mContentLength += SIZE_UCHAR;
        return this;
    }

    /**
     * append a short element and type is: SHORT
     */
    private MetricBuilder appendSHORT(short value) {
        prepareBuffer(SIZE_SHORT);
        mMetricBuffer.putShort(value);
        mContentLength += SIZE_SHORT;
        return this;
    }

    /**
     * append a int element and type is: USHORT
     */
    private MetricBuilder appendUSHORT(int value) {
        prepareBuffer(SIZE_USHORT);
        // On little-endian bytes 0..1 of the int are its low 16 bits. Higher bits are dropped.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(mByteOrder);
        byteBuffer.putInt(value);
        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            mMetricBuffer.put(byteBuffer.array(), 0, SIZE_USHORT);
        } else {
            mMetricBuffer.put(BytesUtil.reverse(byteBuffer.array(), 2, SIZE_USHORT));
        }

        mContentLength += SIZE_USHORT;
        return this;
    }

    /**
     * append an double element and type is: DOUBLE
     */
    private MetricBuilder appendDOUBLE(double value) {
        prepareBuffer(SIZE_DOUBLE);
        mMetricBuffer.putDouble(value);
        mContentLength += SIZE_DOUBLE;
        return this;
    }

    /**
     * append a float element and type is: FLOAT
     */
    private MetricBuilder appendFLOAT(float value) {
        prepareBuffer(SIZE_FLOAT);
        mMetricBuffer.putFloat(value);
        mContentLength += SIZE_FLOAT;
        return this;
    }

    /**
     * append a BYTE type S element and type is: S [UINT iLen {String sBuf}]
     */
    private MetricBuilder appendByteArray(byte[] value) {
        // Null and empty arrays both write only a zero length, so a reader cannot tell them apart.
        if (value == null || value.length == 0) {
            appendINT(0);
        } else {
            appendINT(value.length);
            prepareBuffer(value.length);
            mMetricBuffer.put(value);
            mContentLength += value.length;
        }
        return this;
    }

    /**
     * append a string element and type is: Z
     */
    public MetricBuilder appendStringZ(String value) {
        // Null and empty strings both write only a zero length, so the reader still finds a length
        // field here.
        if (value == null || value.isEmpty()) {
            // keep the format
            appendINT(0);
        } else {
            try {
                byte[] bytes = value.getBytes("UTF-8");
                appendINT(bytes.length);
                prepareBuffer(bytes.length);
                mMetricBuffer.put(bytes);
                mContentLength += bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * get data
     */
    public byte[] buffer() {
        // Returns a new array holding only the written bytes. Spare capacity is left out, so the
        // length equals length().
        ByteBuffer newbuffer = ByteBuffer.allocate(mContentLength);
        byte[] buffer = newbuffer.put(mMetricBuffer.array(), 0, mContentLength).array();
        return buffer;
    }

    /**
     * get length
     */
    public int length() {
        return mContentLength;
    }

    /**
     * prepare the buffer for storing data
     */
    private void prepareBuffer(int newAddedByteNumber) {
        // Capacity grows by whole blocks. With 14 bytes used, capacity 16 and 8 more bytes needed,
        // it becomes 32. The copy leaves the position at mContentLength, so later puts continue
        // from there.
        if (mContentLength + newAddedByteNumber > mBufferLength) {
            // new buffer & copy the old one
            int newBufferSize = mBufferLength;
            while(newBufferSize < mContentLength + newAddedByteNumber) {
                newBufferSize += BUFFER_BLOCK_SIZE;
            }
            ByteBuffer newBuffer = ByteBuffer.allocate(newBufferSize);
            newBuffer.order(mByteOrder);
            newBuffer.put(mMetricBuffer.array(), 0, mContentLength);
            mMetricBuffer = newBuffer;
            mBufferLength = newBufferSize;
        }
    }
}
