package beldetia.license;

/**
 * Base64 encoding of binary data.
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
