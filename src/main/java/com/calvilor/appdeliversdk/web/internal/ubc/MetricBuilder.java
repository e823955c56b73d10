package com.calvilor.appdeliversdk.web.internal.ubc;

import com.calvilor.appdeliversdk.web.internal.ubc.util.BytesUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helper class to build and append types of values as binary buffer,
 * using {@link java.nio.ByteBuffer} to convert the data to a byte array.
 */
public class MetricBuilder {

    /**
     * Byte widths each append reserves; the "CHAR" and "UCHAR" values occupy one byte here, not a
     * two-byte Java char.
     */
    public static final int SIZE_INT = 4;
    public static final int SIZE_UINT = 4;
    public static final int SIZE_SHORT = 2;
    public static final int SIZE_USHORT = 2;
    public static final int SIZE_DOUBLE = 8;
    public static final int SIZE_FLOAT = 4;
    public static final int SIZE_CHAR = 1;
    public static final int SIZE_UCHAR = 1;

    /**
     * Starting capacity, and the step by which prepareBuffer grows the buffer.
     */
    private final int BUFFER_BLOCK_SIZE = 16;

    private long mMetricId;
    private ByteOrder mByteOrder;
    private ByteBuffer mMetricBuffer;
    private int mContentLength;
    private int mBufferLength;

    /**
     * Construct a new metric buffer object with given metric id.
     * 
     * @param metricId
     *            the id of the metric data that is to be built
     */
    public MetricBuilder(long metricId) {
        mMetricId = metricId;
        // Every multi-byte value is written in the device's native byte order, so whoever reads
        // the bytes must use that same order.
        mByteOrder = ByteOrder.nativeOrder();
        reset();
    }

    /**
     * Layout: int time, one status byte, short count, which is 4 + 1 + 2 = 7 bytes.
     */
    public MetricBuilder(long metricId, int time, byte status, short count) {
        this(metricId);
        this.appendINT(time).appendCHAR(status).appendSHORT(count);
    }

    /**
     * Layout: int time, target byte, status byte, short count, which is 4 + 1 + 1 + 2 = 8 bytes.
     */
    public MetricBuilder(long metricId, int time, byte target, byte status, short count) {
        this(metricId);
        this.appendINT(time).appendCHAR(target).appendCHAR(status).appendSHORT(count);
    }

    /**
     * Each string takes a 4-byte length plus its UTF-8 bytes. For "ab" and "c" that is 4 + 6 + 5 +
     * 2 = 17 bytes, which grows the buffer from 16 to 32.
     */
    public MetricBuilder(long metricId, int time, String target, String status, short count) {
        this(metricId);
        this.appendINT(time).appendStringZ(target).appendStringZ(status).appendSHORT(count);
    }

    /**
     * Reset the buffer to a fresh state.
     */
    private void reset() {
        // Invariants: mContentLength always equals the buffer position, and mBufferLength always
        // equals its capacity.
        mMetricBuffer = ByteBuffer.allocate(BUFFER_BLOCK_SIZE);
        mMetricBuffer.order(mByteOrder);
        mBufferLength = BUFFER_BLOCK_SIZE;
        mContentLength = 0;
    }

    /**
     * Get the metric id which describes the type of the metric being built.
     * 
     * @return the metric id of the metric being built
     */
    public long getMetricId() {
        return mMetricId;
    }

    /**
     * Append an value with int type to the metric data buffer.
     * 
     * @param value
     *            the value with int type that is to be added to metric
     * @return a reference to the current guy.
     */
    public MetricBuilder appendINT(int value) {
        // Capacity must be ensured before each put, or ByteBuffer throws BufferOverflowException
        // once the 16 starting bytes are used.
        prepareBuffer(SIZE_INT);
        mMetricBuffer.putInt(value);
        mContentLength += SIZE_INT;
        return this;
    }

    /**
     * Append an value with unsigned int type to the metric data buffer.
     * 
     * @param value
     *            the value with unsigned int type that is to be added to metric
     * @return a reference to the current guy.
     */
    private MetricBuilder appendUINT(long value) {
        prepareBuffer(SIZE_UINT);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(mByteOrder);
        buffer.putLong(value);

        // In little-endian order the first four bytes of the long are its low 32 bits, so any
        // higher bits are dropped.
        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            mMetricBuffer.put(buffer.array(), 0, SIZE_UINT);
        } else {
            mMetricBuffer.put(BytesUtil.reverse(buffer.array(), 4, SIZE_UINT));
        }

        mContentLength += SIZE_UINT;
        return this;
    }

    /**
     * Append an value with char type to the metric data buffer.
     * 
     * @param value
     *            the value with char type that is to be added to metric
     * @return a reference to the current guy.
     */
    private MetricBuilder appendCHAR(byte value) {
        prepareBuffer(SIZE_CHAR);
        mMetricBuffer.put(value);
        mContentLength += SIZE_CHAR;
        return this;
    }

    /**
     * Append an value with usnigned char type to the metric data buffer.
     * 
     * @param value
     *            the value with unsigned char type that is to be added to metric
     * @return a reference to the current guy.
     */
    private MetricBuilder appendUCHAR(char value) {
        prepareBuffer(SIZE_UCHAR);

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(mByteOrder);
        buffer.putChar(value);

        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            mMetricBuffer.put(buffer.array(), 0, SIZE_UCHAR);
        } else {
            mMetricBuffer.put(buffer.array(), 1, SIZE_UCHAR);
        }

        mContentLength += 1;
        return this;
    }

    /**
     * Append an value with short type to the metric data buffer.
     * 
     * @param value
     *            the value with short type that is to be added to metric
     * @return a reference to the current guy.
     */
    private MetricBuilder appendSHORT(short value) {
        prepareBuffer(SIZE_SHORT);
        mMetricBuffer.putShort(value);
        mContentLength += SIZE_SHORT;
        return this;
    }

    /**
     * Append an value with unsigned short type to the metric data buffer.
     * 
     * @param value
     *            the value with unsigned short type that is to be added to metric
     * @return a reference to the current guy.
     */
    private MetricBuilder appendUSHORT(int value) {
        prepareBuffer(SIZE_USHORT);

        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(mByteOrder);
        buffer.putInt(value);
        // In little-endian order the first two bytes are the low 16 bits, so 70000 (0x11170) is
        // written as 0x1170.
        if (mByteOrder == ByteOrder.LITTLE_ENDIAN) {
            mMetricBuffer.put(buffer.array(), 0, SIZE_USHORT);
        } else {
            mMetricBuffer.put(BytesUtil.reverse(buffer.array(), 2, SIZE_USHORT));
        }

        mContentLength += 2;
        return this;
    }

    /**
     * Append an value with double precision type to the metric data buffer.
     * 
     * @param value
     *            the value with double precision type that is to be added to metric
     * @return a reference to the current guy.
     */
    private MetricBuilder appendDOUBLE(double value) {
        prepareBuffer(SIZE_DOUBLE);
        mMetricBuffer.putDouble(value);
        mContentLength += SIZE_DOUBLE;
        return this;
    }

    /**
     * Append an value with floating point type to the metric data buffer.
     * 
     * @param value
     *            the value with floating point type that is to be added to metric
     * @return a reference to the current guy.
     */
    private MetricBuilder appendFLOAT(float value) {
        prepareBuffer(SIZE_FLOAT);
        mMetricBuffer.putFloat(value);
        mContentLength += SIZE_FLOAT;
        return this;
    }

    /**
     * Append a byte array prefixed by its length as int; null or empty appends length 0 only.
     * 
     * @return a reference to the current guy.
     */
    private MetricBuilder appendByteArray(byte[] value) {
        // Null and empty produce the same 4-byte zero length, so a reader cannot tell them apart.
        if (null == value || value.length == 0) {
            this.appendINT(0);
        } else {
            this.appendINT(value.length);
            prepareBuffer(value.length);
            mMetricBuffer.put(value);
            mContentLength += value.length;
        }
        return this;
    }

    /**
     * Append a UTF-8 string prefixed by its byte length as int; null or empty appends length 0 only.
     * 
     * @return a reference to the current guy.
     */
    public MetricBuilder appendStringZ(String value) {
        // The prefix counts UTF-8 bytes, not chars: "é" gives length 2. If the encoding lookup
        // throws, nothing is appended, not even the length.
        if (null != value && !value.isEmpty()) {
            try {
                byte[] byteValue = value.getBytes("UTF-8");
                this.appendINT(byteValue.length);
                prepareBuffer(byteValue.length);
                mMetricBuffer.put(byteValue);
                mContentLength += byteValue.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            this.appendINT(0);
        }
        return this;
    }

    /**
     * Get the raw data as a byte array.
     * 
     * @return the data as a byte array
     */
    public byte[] buffer() {
        // Copies only the written prefix; unused capacity is left out. Each call returns a new
        // array, and the builder can still be appended to afterwards.
        ByteBuffer buffer = ByteBuffer.allocate(mContentLength);
        return buffer.put(mMetricBuffer.array(), 0, mContentLength).array();
    }

    /**
     * Return the size of the metric content.
     * 
     * @return the number of byte the metric data take
     */
    public int length() {
        return mContentLength;
    }

    private void prepareBuffer(int newAddedByteNumber) {
        // Grows in 16-byte steps from the current capacity. With 14 bytes used and 8 requested, 22
        // bytes are needed and the buffer becomes 32.
        if ((mContentLength + newAddedByteNumber) > mBufferLength) {
            int newLength = mBufferLength;
            while (newLength < mContentLength + newAddedByteNumber) {
                newLength += BUFFER_BLOCK_SIZE;
            }
            ByteBuffer newBuffer = ByteBuffer.allocate(newLength);
            newBuffer.order(mByteOrder);
            // Copying the content leaves the new buffer's position at mContentLength, so the next
            // put continues right after the old data.
            newBuffer.put(mMetricBuffer.array(), 0, mContentLength);

            mMetricBuffer = newBuffer;
            mBufferLength = newLength;
        }
    }

}
