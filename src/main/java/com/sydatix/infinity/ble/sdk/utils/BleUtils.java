package com.sydatix.infinity.ble.sdk.utils;

import android.util.Base64;

/**
 * This class contains all the utilities function specific to ble operations.
 */

public class BleUtils {

    /**
     * Decode a base64 token string to a byte array, optionally prefixed with a first byte.
     *
     * @param data            : token string in base64 format
     * @param firstByteOfData : hexadecimal value of the first byte of the token string
     * @param requiresPrefix  : only required for the data which is received from remote and size is not fixed for eg. status data available in header 0x02
     * @return byte array version of token string
     */
    public static byte[] convertStringToByteArray(String data, int firstByteOfData, boolean requiresPrefix) {
        // Decoding errors are caught, and an empty array is returned instead of null. Callers must
        // check the length to detect bad input.
        try {
            if (requiresPrefix) {
                byte[] decoded = Base64.decode(data, Base64.DEFAULT);
                // Example: "AQI=" decodes to {0x01, 0x02}; with firstByteOfData 0x02 the result is
                // {0x02, 0x01, 0x02}.
                byte[] result = new byte[decoded.length + 1];
                // The cast keeps only the low 8 bits of firstByteOfData.
                result[0] = (byte) firstByteOfData;
                System.arraycopy(decoded, 0, result, 1, decoded.length);
                return result;
            } else {
                return Base64.decode(data, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Create a string from byte array
     *
     * @param data byte array
     * @return token string
     */
    public static String convertByteArrayToString(byte[] data) {
        // Uses the platform default charset.
        return new String(data);
    }

    /**
     * Convert byte array to base64 string
     *
     * @param values byte array
     * @return String
     */
    public static String convertBytesToBase64(byte[] values) {
        // NO_WRAP keeps the output on one line with no line breaks.
        return new String(Base64.encode(values, Base64.NO_WRAP));
    }

    public static int[] convertBytesToUnsignedIntArray(byte[] bytes) {
        final int output[] = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns signed bytes into the range 0 to 255, e.g. (byte) 0xFF, which is -1,
            // becomes 255.
            output[i] = bytes[i] & 0xff;
        }

        return output;
    }

    /**
     * Returns the chunk number {@code step} of size {@code stepDataSize} from the given array;
     * the last chunk is shortened to the remaining bytes.
     */
    public static byte[] getRequiredByteArrayChunk(byte[] totalValues, int step, int stepDataSize) {
        // Example: for 45 bytes with size 20, step 0 covers bytes 0 to 19, step 1 covers 20 to 39,
        // and step 2 starts at 40 and is cut to 5 bytes. A start at or past the length gives a
        // size of 0 or less; a negative size throws NegativeArraySizeException.
        int startIndex = step * stepDataSize;
        if ((startIndex + stepDataSize) >= totalValues.length) {
            stepDataSize = totalValues.length - startIndex;
        }
        byte[] chunk = new byte[stepDataSize];
        int j = 0;
        for (int i = startIndex; i < (startIndex + stepDataSize); i++) {
            chunk[j] = totalValues[i];
            j++;
        }
        return chunk;
    }

    /**
     * Convert byte array to hexadecimal string
     *
     * @param values byte array
     * @return String
     */
    public static String convertToHexString(byte[] values) {
        // A null array gives "00". Otherwise each byte is written as two hex digits plus a space,
        // so the result ends with a space.
        if (values == null)
            return "00";
        StringBuilder result = new StringBuilder();

        for (byte b : values)
            result.append(String.format("%02X ", b));

        return result.toString();
    }

    /**
     * Convert byte array to numeric string comma separated
     *
     * @param values byte array
     * @return String
     */
    public static String convertToCommaSeparateString(byte[] values) {
        // Null gives an empty string. Each byte is written unsigned, e.g. {-1, 2} gives "255,2".
        if (values == null)
            return "";

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i == values.length - 1)
                result.append(values[i] & 0xFF);
            else
                result.append(values[i] & 0xFF).append(",");
        }

        return result.toString();
    }

    /**
     * @param bytes hex values describing available ids
     * @return available ids
     */
    public static int[] extractIds(byte[] bytes) {
        // Needs at least 4 bytes. Bytes 2 and 3 are bitmasks in which a 0 bit marks an available
        // id. Example: bytes[3] = 0xF5 (11110101) has zero bits at positions 1 and 3, giving ids 2
        // and 4.
        int[] ids;
        //remove ones to count the zero bits, each one is an available id
        String id_1 = String.format("%8s", Integer.toBinaryString(bytes[3] & 0xFF)).replace(' ', '0');
        int id_1_size = id_1.replace("1", "").length();

        String id_2 = String.format("%8s", Integer.toBinaryString(bytes[2] & 0xFF)).replace(' ', '0');
        int id_2_size = id_2.replace("1", "").length();

        // The array is sized by the number of zero bits, so every slot is filled. With both bytes
        // at 0xFF the result is empty.
        ids = new int[id_1_size + id_2_size];
        int i;

        int j = 0;
        int count = 1;

        //ids 1-8 from byte 3, starting at the least significant bit
        for (i = id_1.length() - 1; i >= 0; i--) {
            String bit = String.valueOf(id_1.charAt(i));
            if ("0".equalsIgnoreCase(bit)) {
                ids[j] = count;
                j++;
            }
            count++;
        }

        //ids 9-16 from byte 2
        count = 9;
        // Bit 0 of bytes[2] is id 9 and bit 7 is id 16. Ids come out in ascending order.
        for (i = id_2.length() - 1; i >= 0; i--) {
            String bit = String.valueOf(id_2.charAt(i));
            if ("0".equalsIgnoreCase(bit)) {
                ids[j] = count;
                j++;
            }
            count++;
        }
        return ids;
    }

}
