/*
 * Validates an EGO firmware BIN whose last 32 bytes are an ASCII hex MD5 of everything before
 * them. validate(File) checks the size, decodes the trailer, hashes the data region in 64 KiB
 * chunks and compares the two digests. If they match, it parses the text script at the start of
 * the data region. Each of the three steps opens the file on its own. Every failure, including I/O
 * errors and a missing MD5 provider, comes back as a result with valid=false and a message rather
 * than an exception.
 */
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.EgoFirmwareBinValidationResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EgoFirmwareBinValidator {
    private static final int MD5_TRAILER_SIZE = 32;
    /**
     * The smallest accepted file is the trailer plus at least two data bytes.
     */
    private static final int MIN_FILE_SIZE = MD5_TRAILER_SIZE + 2;

    private EgoFirmwareBinValidator() {
    }

    public static EgoFirmwareBinValidationResult validate(String path) {
        if (path == null || path.trim().isEmpty()) {
            return invalid("Firmware path is empty");
        }
        return validate(new File(path));
    }

    public static EgoFirmwareBinValidationResult validate(File file) {
        if (file == null || !file.isFile() || !file.canRead()) {
            return invalid("Firmware file does not exist or cannot be read");
        }

        long fileSize = file.length();
        if (fileSize < MIN_FILE_SIZE) {
            return invalid("EGO BIN is too small");
        }

        // The data region excludes the trailer. For example, a 1,000-byte file has 968 data bytes,
        // and its trailer occupies bytes 968 to 999.
        long dataSize = fileSize - MD5_TRAILER_SIZE;
        try {
            byte[] expectedMd5 = readAsciiHexMd5(file, dataSize);
            if (expectedMd5 == null) {
                return invalid("EGO BIN MD5 trailer is invalid");
            }
            byte[] actualMd5 = calculateMd5(file, dataSize);
            // The decoded trailer and the computed digest are both 16 bytes and are compared byte
            // for byte.
            if (!MessageDigest.isEqual(expectedMd5, actualMd5)) {
                return invalid("EGO BIN MD5 verification failed");
            }
            // The script is parsed only after the hash matches, so its segment bounds are checked
            // against verified data.
            return validateScript(file, dataSize);
        } catch (IOException e) {
            return invalid("Unable to read EGO BIN: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            return invalid("MD5 is unavailable on this device");
        }
    }

    /**
     * Scans script lines from the start of the file and never reads past dataSize. Blank lines and
     * "#" lines are skipped, a "#@" line is rejected, and a "%" line ends the script. The script
     * must contain exactly one USB_UPDATER and one U-BOOT directive, at least one load directive,
     * and an end marker. The returned payload size is the sum of the declared segment sizes.
     */
    private static EgoFirmwareBinValidationResult validateScript(
            File file, long dataSize) throws IOException {
        long lineOffset = 0;
        boolean sawEnd = false;
        boolean sawUsbUpdater = false;
        boolean sawUBoot = false;
        boolean sawUsbload = false;
        long totalPayloadSize = 0;

        try (BufferedInputStream input = new BufferedInputStream(
                new FileInputStream(file))) {
            while (lineOffset < dataSize) {
                // Capping each read at the bytes left in the data region keeps the MD5 trailer out
                // of the script parser.
                ScriptLine line = readScriptLine(input, dataSize - lineOffset);
                lineOffset += line.bytesRead;
                String value = line.value.trim();
                if (value.isEmpty()) {
                    continue;
                }
                // This test must come before the plain "#" test, or "#@" lines would be skipped as
                // comments.
                if (value.startsWith("#@")) {
                    return invalid("EGO BIN requires an unsupported external custom script");
                }
                if (value.startsWith("#")) {
                    continue;
                }
                if (value.startsWith("%")) {
                    sawEnd = true;
                    break;
                }

                // The value was trimmed and is non-empty, so fields[0] is always a real token.
                String[] fields = value.split("\\s+");
                String keyword = fields[0];
                if ("SCRIPT".equals(keyword)) {
                    continue;
                }
                if ("USB_UPDATER".equals(keyword)) {
                    if (sawUsbUpdater || fields.length != 3) {
                        return invalid("Invalid USB_UPDATER directive");
                    }
                    long offset = parseHex32(fields[1]);
                    long size = parseHex32(fields[2]);
                    if (!isInPayload(offset, size, dataSize)) {
                        return invalid("Invalid EGO BIN segment: USB_UPDATER");
                    }
                    totalPayloadSize += size;
                    sawUsbUpdater = true;
                    continue;
                }
                if ("U-BOOT".equals(keyword)) {
                    if (sawUBoot || fields.length != 3) {
                        return invalid("Invalid U-BOOT directive");
                    }
                    long offset = parseHex32(fields[1]);
                    long size = parseHex32(fields[2]);
                    if (!isInPayload(offset, size, dataSize)) {
                        return invalid("Invalid EGO BIN segment: U-BOOT");
                    }
                    totalPayloadSize += size;
                    sawUBoot = true;
                    continue;
                }
                if ("usbload".equals(keyword)) {
                    if (fields.length != 4) {
                        return invalid("Invalid usbload directive");
                    }
                    // The first argument is only checked for hex format; its value is not used.
                    parseHex32(fields[1]);
                    long offset = parseHex32(fields[2]);
                    long size = parseHex32(fields[3]);
                    if (!isInPayload(offset, size, dataSize)) {
                        return invalid("Invalid EGO BIN segment: usbload");
                    }
                    totalPayloadSize += size;
                    sawUsbload = true;
                    continue;
                }
                // Any other directive also counts as a load command
                sawUsbload = true;
            }
        } catch (IllegalArgumentException e) {
            // This catches the hex-parse errors thrown by parseHex32 and reports their message. An
            // IOException still reaches the handler in validate.
            return invalid(e.getMessage());
        }

        // Running out of data without a "%" line leaves sawEnd false and fails here.
        if (!sawEnd || !sawUsbUpdater || !sawUBoot || !sawUsbload) {
            return invalid("EGO BIN script header is incomplete");
        }
        // For example, a USB_UPDATER of size 0x100 and a U-BOOT of size 0x200 give a total payload
        // size of 768.
        return new EgoFirmwareBinValidationResult(true, null, dataSize, totalPayloadSize);
    }

    /**
     * Hashes exactly the first dataSize bytes. A file that ends early raises an IOException
     * instead of producing a short hash.
     */
    private static byte[] calculateMd5(File file, long dataSize)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[64 * 1024];
        long remaining = dataSize;
        try (FileInputStream input = new FileInputStream(file)) {
            while (remaining > 0) {
                // The cast is lossless because the requested count never exceeds the 64 KiB buffer
                // length.
                int read = input.read(
                        buffer,
                        0,
                        (int) Math.min(buffer.length, remaining));
                if (read < 0) {
                    throw new IOException("Unexpected end of firmware file");
                }
                digest.update(buffer, 0, read);
                remaining -= read;
            }
        }
        return digest.digest();
    }

    /**
     * Reads the 32 bytes at trailerOffset and decodes them in pairs, high nibble first, so "9f"
     * becomes 0x9F. Upper- and lowercase digits are both accepted, and any other byte makes the
     * method return null.
     */
    private static byte[] readAsciiHexMd5(File file, long trailerOffset)
            throws IOException {
        byte[] trailer = new byte[MD5_TRAILER_SIZE];
        try (RandomAccessFile trailerFile = new RandomAccessFile(file, "r")) {
            trailerFile.seek(trailerOffset);
            trailerFile.readFully(trailer);
        }

        byte[] md5 = new byte[16];
        for (int i = 0; i < md5.length; i++) {
            int high = asciiHexValue(trailer[i * 2]);
            int low = asciiHexValue(trailer[i * 2 + 1]);
            if (high < 0 || low < 0) {
                return null;
            }
            md5[i] = (byte) ((high << 4) | low);
        }
        return md5;
    }

    /**
     * Reads one byte at a time until LF, end of stream, or maxBytes. The LF is counted but not
     * stored, CR bytes are dropped wherever they appear, and every other byte becomes the char of
     * the same value. For example, "AB\r\n" yields "AB" with a count of 4.
     */
    private static ScriptLine readScriptLine(
            BufferedInputStream input, long maxBytes) throws IOException {
        StringBuilder line = new StringBuilder();
        long bytesRead = 0;
        while (bytesRead < maxBytes) {
            int value = input.read();
            if (value < 0) {
                break;
            }
            bytesRead++;
            if (value == '\n') {
                break;
            }
            if (value != '\r') {
                line.append((char) (value & 0xFF));
            }
        }
        return new ScriptLine(line.toString(), bytesRead);
    }

    /**
     * Accepts an optional 0x or 0X prefix followed by 1 to 8 hex digits, so "0x1000" gives 4096.
     * Anything else throws IllegalArgumentException.
     */
    private static long parseHex32(String field) {
        String value = field;
        if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        // The leading '-' is rejected here because Long.parseLong would otherwise accept it.
        if (value.isEmpty() || value.length() > 8 || value.startsWith("-")) {
            throw new IllegalArgumentException(
                    "Invalid EGO BIN hexadecimal field");
        }
        try {
            long result = Long.parseLong(value, 16);
            if (result < 0 || result > 0xFFFFFFFFL) {
                throw new IllegalArgumentException(
                        "Invalid EGO BIN hexadecimal field");
            }
            return result;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid EGO BIN hexadecimal field");
        }
    }

    /**
     * Invalid results always report zero for both sizes.
     */
    private static EgoFirmwareBinValidationResult invalid(String message) {
        return new EgoFirmwareBinValidationResult(false, message, 0, 0);
    }

    /**
     * Returns -1 for any byte that is not a hex digit, and readAsciiHexMd5 treats that as a bad
     * trailer.
     */
    private static int asciiHexValue(byte value) {
        int ch = value & 0xFF;
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        if (ch >= 'a' && ch <= 'f') {
            return ch - 'a' + 10;
        }
        if (ch >= 'A' && ch <= 'F') {
            return ch - 'A' + 10;
        }
        return -1;
    }

    private static boolean isInPayload(long offset, long size, long payloadSize) {
        // Comparing against payloadSize - offset avoids overflowing offset + size. For example,
        // offset 0x300 with size 0x100 in a 0x400 region fits exactly. A segment of size zero is
        // always rejected.
        return size > 0 && offset <= payloadSize && size <= payloadSize - offset;
    }

    /**
     * The byte count includes the stripped CR and LF, so lineOffset in validateScript stays
     * aligned with file positions.
     */
    private static final class ScriptLine {
        final String value;
        final long bytesRead;

        ScriptLine(String value, long bytesRead) {
            this.value = value;
            this.bytesRead = bytesRead;
        }
    }
}
