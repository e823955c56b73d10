/*
 * Loads an RSA public key from an X.509 certificate asset once and uses it to decrypt byte ranges
 * and files block by block. It also checks SHA1withRSA signatures stored just before the signed
 * bytes, and hashes files or streams with MD5 into lowercase hex. Callers first obtain the shared
 * instance through getInstance, whose constructor reads the key; every later call on that instance
 * uses the same publicKey field. Checked exceptions are printed and turned into null or false
 * return values.
 */
package com.android.ops.stub.util;

import android.content.Context;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * this class is an util to decrypt and verify.
 */
public class VerifyUtil {
    private static final String TAG = "SecurityVerifyUtil";
    /**
     * Shared instance, created on the first getInstance call and never reset.
     */
    private static VerifyUtil instance = null;
    /**
     * Application context, so the singleton does not hold on to a shorter-lived context such as an
     * Activity.
     */
    private Context mContext;

    /**
     * Lookup table for toHexString: an index from 0 to 15 maps to its lowercase hex digit.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Key read from the certificate asset; it is left null when the asset or certificate cannot be
     * read. It is used by decryptByte, decryptFile and signatureVerify.
     */
    private PublicKey publicKey;

    private VerifyUtil(Context ctx) {
        InputStream is = null;
        mContext = ctx.getApplicationContext();
        try {
            is = mContext.getAssets().open("operation.x509.pem");
            publicKey = readPublicKey(is);
        } catch (CertificateException e) {
            e.printStackTrace();
            publicKey = null;
        } catch (IOException e) {
            e.printStackTrace();
            publicKey = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private PublicKey readPublicKey(InputStream is) throws CertificateException {
        // Parses the stream as an X.509 certificate and returns only the public key it contains.
        CertificateFactory sf = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) sf.generateCertificate(is);
        PublicKey publicKey = certificate.getPublicKey();
        return publicKey;
    }

    /**
     * return  a VerifyUtil instance, and if instance is null , it will use context to init it.
     *
     * @param ctx the context
     * @return instance of VerifyUtil
     */
    public static synchronized VerifyUtil getInstance(Context ctx) {
        // Created lazily under the class lock; ctx is only read on the first call, and contexts
        // passed later are ignored.
        if (instance == null) {
            instance = new VerifyUtil(ctx);
        }
        return instance;
    }

    private String toHexString(byte[] b) {
        // Each byte becomes two characters, so a 16-byte MD5 digest yields 32 characters.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask keeps the high nibble unsigned: byte 0xFF (-1) gives 0xF0 >>> 4 = 15, which
            // is 'f', instead of a negative index.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * decrypt bytes.
     *
     * @param data   the data
     * @param start  the start postion of data to decrypt
     * @param length length to decrypt
     * @return decrypted byte[]
     */
    public byte[] decryptByte(byte[] data, int start, int length) {
        try {
            Cipher cipher = null;
            cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            int blockSize = cipher.getBlockSize();
            // Only whole blocks are decrypted. With a 256-byte block and a length of 600, group is
            // 2, so bytes start to start+511 are processed and the last 88 bytes are not.
            int group = length / blockSize;
            ByteArrayOutputStream out = new ByteArrayOutputStream(length);

            for (int i = 0; i < group; i++) {
                // Each block is a separate doFinal call, and the plaintexts are appended in order.
                out.write(cipher.doFinal(data, start + i * blockSize, blockSize));
            }

            return out.toByteArray();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception.
        return null;
    }

    /**
     * decrypt file.
     *
     * @param in         the input file
     * @param outputFile the output file
     * @return true if succeed , otherwize false
     */
    public boolean decryptFile(String in, String outputFile) {
        Logger.d(TAG, "dec " + in);
        // Uses the certificate's public key, so it reads back data that was encrypted with the
        // matching private key, for example through encryptFile.
        return cryptFile(in, outputFile, publicKey, 1);
    }

    /**
     * encrypt file.
     *
     * @param in         the input file
     * @param outputFile the output file
     * @return true if succeed , otherwize false
     */

    public boolean encryptFile(String in, String outputFile, PrivateKey key) {
        // Encrypts with the caller's private key; output made with the key matching the
        // certificate can be read back by decryptFile.
        return cryptFile(in, outputFile, key, 0);
    }

    private boolean cryptFile(String in, String outputFile, Key key, int cryptMode) {
        boolean res = false;
        File file = new File(in);
        // A missing input file returns false without touching the output path.
        if (!file.exists()) {
            Logger.d(TAG, in + " dose not exist");
            return false;
        } else {
            File out = new File(outputFile);
            File parent = out.getParentFile();
            // The output directory must exist or be creatable; otherwise a warning is logged and
            // false is returned.
            if (parent.exists() || parent.mkdirs()) {
                FileInputStream is = null;
                FileOutputStream os = null;
                try {
                    Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");

                    // mode 1 is decrypt, mode 0 is encrypt
                    if (cryptMode == 1) {
                        cipher.init(Cipher.DECRYPT_MODE, key);
                    } else if (cryptMode == 0) {
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                    } else {
                        // IllegalArgumentException is not among the caught types, so it leaves the
                        // method instead of producing false.
                        throw new IllegalArgumentException("crypto mode illegal!");
                    }
                    is = new FileInputStream(file);
                    os = new FileOutputStream(out);
                    byte[] buffer = new byte[cipher.getBlockSize()];
                    // Input is consumed one cipher-block-sized chunk at a time; each chunk is
                    // transformed by its own doFinal call and written immediately.
                    while (is.read(buffer) != -1) {
                        os.write(cipher.doFinal(buffer));
                    }
                    // Set only after the whole input has been written; any caught exception leaves
                    // it false.
                    res = true;
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed on success and on failure; a partially written
                    // output file is left in place when a failure occurs.
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Logger.w(TAG, "create dir " + parent.getAbsolutePath() + " fail!");
            }
        }
        return res;
    }

    /**
     * get file MD5.
     *
     * @param file the file to get md5
     * @return file`s md5
     */
    public String getFileMd5(File file) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            // Reads 1024-byte chunks until read returns -1 or 0, feeding only the bytes actually
            // read into the digest.
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing file, returns null instead of a hash.
            return null;
        }

        // Returns 32 lowercase hex characters.
        return toHexString(digest.digest());
    }

    /**
     * get file MD5.
     *
     * @param io the input stream
     * @return file`s md5
     */
    public String getFileMd5(InputStream io) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[1024];
            int len;
            while ((len = io.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            // The caller's stream is closed here when hashing succeeds.
            io.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return toHexString(digest.digest());
    }

    /**
     * verify the signature of data.
     *
     * @param data   data
     * @param start  the start postion of data to verify
     * @param length the length to verify
     * @return true if succeed , otherwize false
     */
    public boolean signatureVerify(byte[] data, int start, int length) {
        boolean res = false;
        try {
            // The layout this method relies on is that data from start to start+length holds the
            // signature, and everything after it up to the end of the array is the signed body.
            Signature signatureGenerator = Signature.getInstance("SHA1withRSA");
            byte[] signature = data;
            int signatureLen = length;
            int sigatureOffset = start;

            int len = data.length;

            // Must come before update and verify.
            signatureGenerator.initVerify(publicKey);

            byte[] bodyData = data;
            // With data.length 1000, start 0 and length 256, the body passed to update is bytes
            // 256 to 999, which is 744 bytes; bytes before start are not covered.
            signatureGenerator.update(bodyData, sigatureOffset + signatureLen,
                    len - signatureLen - sigatureOffset);

            // True only if the signature bytes match the body under the public key.
            res = signatureGenerator.verify(signature, start, signatureLen);
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (InvalidKeyException ike) {
            ike.printStackTrace();
        } catch (SignatureException se) {
            se.printStackTrace();
        }

        // Remains false after any caught exception.
        return res;
    }
}
