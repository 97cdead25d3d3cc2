package im.xinda.youdu.sdk.lib.digest;

public final class Hex {

    private Hex() {
    }

    /**
     * Decodes a hex string (upper or lower case, no separators) into bytes.
     *
     * @throws IllegalArgumentException if the string is null, of odd length or not hex
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("hex string is null");
        }
        int length = hex.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("hex string has odd length: " + length);
        }
        // Two characters per byte, high nibble first: "0aFF" gives {0x0A, (byte) 0xFF}. An empty
        // string gives an empty array.
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = nibble(hex.charAt(2 * i));
            int low = nibble(hex.charAt(2 * i + 1));
            if (high < 0 || low < 0) {
                // Reports the index of whichever character of the pair is invalid, checking the
                // high one first.
                throw new IllegalArgumentException("invalid hex character at " + (high < 0 ? 2 * i : 2 * i + 1));
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    private static int nibble(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        // -1 marks a non-hex character; the caller checks for it.
        return -1;
    }
}
