/**
 * Holds two public, non-final static values: a size of four and a one-byte marker array.
 */
public final class Constants {
    public static int defaultSize = 4;
    public static byte[] markerBytes = {0x01};
}
