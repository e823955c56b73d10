package com.android.ops.stub.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class SkipSafeInputStream extends FilterInputStream {

    public SkipSafeInputStream(InputStream in) {
        super(in);
    }

    /*
     * Keeps skipping until n bytes are skipped or the end of the stream is
     * reached. When the underlying skip returns 0, a single byte is read
     * instead to make progress or detect the end of the stream.
     */
    @Override
    public long skip(long n) throws IOException {
        // A result below n means end of stream was reached. An n of zero or less skips the loop
        // and returns 0.
        long avail = n, ret;
        while (avail > 0) {
            if ((ret = in.skip(avail)) == 0) {
                if (read() < 0) {
                    break;
                }
                ret = 1;
            }
            avail -= ret;
        }
        return n - avail;
    }
}
