/** Fixed point with 6 fraction bits (64 = 1.0), as positions are. */
public final class Fixed {
    /** The sine of angle, where 65536 is a full turn. */
    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 32768) * 64);
    }
}
