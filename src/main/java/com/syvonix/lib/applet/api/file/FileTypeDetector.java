/*
 * Identifies a file's type by reading its first 16 bytes, rendering them as a hex string and
 * matching known leading byte patterns to an integer code. readHeaderHex opens the file and uses
 * readBytes and toHexString to build the hex. detectTypeFromHex turns that hex into a code, and
 * getFileExtension maps three of the codes to extension strings. A file that cannot be opened or
 * read yields null hex and code -1, while a readable header that matches nothing yields 0.
 */
package com.syvonix.lib.applet.api.file;

import com.syvonix.lib.applet.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileTypeDetector {
    public static int detectTypeCode(File file) {
        return detectTypeFromHex(readHeaderHex(file));
    }

    /**
     * Returns null when the file cannot be opened, which detectTypeFromHex turns into -1; the
     * finally block closes the stream whether or not the read succeeds.
     */
    public static String readHeaderHex(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            // A file shorter than 16 bytes still gives a 16-byte buffer with a zero tail, so an
            // empty file becomes 32 "0" characters, matches no prefix and is classified as 0.
            return toHexString(readBytes(fis, 16));
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * Only codes 9, 16 and 167 get an extension; every other code, including -1 for an unreadable
     * file and 0 for an unknown header, returns an empty string.
     */
    public static String getFileExtension(String path) {
        File file = new File(path);
        switch (detectTypeCode(file)) {
            case 9:
                return "pdf";
            case 16:
                return "xls";
            case 167:
                return "doc";
            default:
                return "";
        }
    }

    private static String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 255 maps the signed byte to 0..255, so a byte of -1 prints as "ff"
            // rather than a sign-extended value; single digits are padded, e.g. 10 becomes "0a",
            // and the output is lower case.
            String hexString = Integer.toHexString(b & 255);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    // Maps the leading magic bytes (as upper-case hex) to a file type code.
    public static int detectTypeFromHex(String hex) {
        if (hex == null) {
            return -1;
        }
        // toHexString emits lower case, so the input is upper-cased before it is compared with the
        // upper-case prefixes.
        String upperCase = hex.toUpperCase();
        // The tests run in order and the first matching prefix decides the code.
        if (upperCase.startsWith("FFD8FF")) {
            return 1;
        }
        if (upperCase.startsWith("D0CF11E0")) {
            return 16;
        }
        if (upperCase.startsWith("89504E")) {
            return 2;
        }
        if (upperCase.startsWith("474946")) {
            return 4;
        }
        if (upperCase.startsWith("524946")) {
            // WAVE and AVI tags follow the RIFF prefix and size, at the ninth byte.
            if (upperCase.startsWith("57415645", 16)) {
                return 12;
            }
            if (upperCase.startsWith("41564920", 16)) {
                return 13;
            }
            return 3;
        }
        if (upperCase.startsWith("49492A00")) {
            return 5;
        }
        if (upperCase.startsWith("424D")) {
            return 6;
        }
        if (upperCase.startsWith("3C3F786D6C")) {
            return 7;
        }
        if (upperCase.startsWith("68746D6C3E")) {
            return 8;
        }
        if (upperCase.startsWith("255044462D312E")) {
            return 9;
        }
        if (upperCase.startsWith("504B0304")) {
            if (upperCase.length() >= 14) {
                // Characters 12-13 hold the seventh header byte: for "504B030414000600..." they
                // read "06", giving 167, which getFileExtension reports as "doc"; any other value
                // gives 10.
                return upperCase.substring(12, 14).equals("06") ? 167 : 10;
            }
            return 10;
        }
        if (upperCase.startsWith("52617221")) {
            return 11;
        }
        if (upperCase.startsWith("57415645")) {
            return 12;
        }
        if (upperCase.startsWith("41564920")) {
            return 13;
        }
        if (upperCase.startsWith("2E524D46")) {
            return 14;
        }
        if (upperCase.startsWith("000001B")) {
            return 15;
        }
        // 0 means a header was read but matched no pattern, as distinct from -1 for no header at
        // all.
        return 0;
    }

    public static byte[] readBytes(InputStream inputStream, int length) {
        if (inputStream == null) {
            return null;
        }
        int offset = 0;
        try {
            // A non-positive length falls back to available(), which may be smaller than the whole
            // stream; if it is 0 the buffer is empty and toHexString returns null.
            if (length <= 0) {
                length = inputStream.available();
            }
            int reads = 0;
            byte[] buffer = new byte[length];
            while (offset < length) {
                // Caps the loop at 10000 read calls, so a stream that keeps returning 0 bytes
                // cannot spin forever; going past the cap throws into the catch below.
                if (reads <= 10000) {
                    int read = inputStream.read(buffer, offset, length - offset);
                    // End of stream stops early and leaves the rest of the buffer zero-filled
                    // instead of shrinking it.
                    if (read < 0) {
                        break;
                    }
                    offset += read;
                    reads++;
                } else {
                    throw new IOException("failed to complete after 10000 reads;");
                }
            }
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            IoUtils.closeQuietly(inputStream);
            return null;
        }
    }
}
