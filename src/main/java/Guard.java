/**
 * The values the guard keys are compared with. Each entry holds the value of its key:
 * values[14..17] those of GameCanvas.guardKey14..17, checks[0..7] those of GameScreen.guardKeyA..H.
 */
public final class Guard {
    public static final int[] values = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 62011, 8758, 9795, 11557
    };
    public static final int[] checks = {7200, 26897, 58023, 48929, 63581, 21995, 5516, 23028};
}
