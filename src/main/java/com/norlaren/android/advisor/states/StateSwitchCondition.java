package com.norlaren.android.advisor.states;

public class StateSwitchCondition {
    private StateSwitchCondition() {}

    private static final int SOUND_ON   = 0x1;
    private static final int SOUND_OFF  = 0x2;
    private static final int APP_ON     = 0x4;
    private static final int APP_OFF    = 0x8;
    /**
     * Mask to get flags.
     */
    private static final int FLAG_MASK  = 0xF;

    private static String[] names  = { "SoundOn", "SoundOff", "AppOn", "AppOff" };
    /**
     * Each mask clears only the opposite flag. SoundOn clears SOUND_OFF (0x2), and AppOn clears
     * APP_OFF (0x8).
     */
    private static int[]    values = { 0x7fffFFFD, 0x7fffFFFE, 0x7fffFFF7, 0x7fffFFFB };

    /**
     * ANDs the masks of all names, keeping the low four bits. "SoundOn,AppOn" gives 0xF & ~0x2 &
     * ~0x8 = 0x5. Spaces around the commas are dropped, so "SoundOn, AppOn" reads the same.
     */
    public static int parse(String complexValue) {
        String values[] = complexValue.split("\\s*,\\s*");
        int result = Integer.MAX_VALUE;
        for(String value : values) {
            result &= parseExact(value);
        }
        return (result & FLAG_MASK);
    }

    public static int parseExact(String value) {
        for(int i = 0; i < names.length; ++i) {
            if (names[i].equals(value)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("Invalid condition: " + value);
    }

    /**
     * True when every bit in condition is also set in flags.
     */
    public static boolean compare(int condition, int flags) {
        return (flags & condition) == condition;
    }

    public static int getDefaultConditions() {
        return APP_ON | APP_OFF | SOUND_OFF | SOUND_ON;
    }

    /**
     * Always sets exactly one sound bit and one app bit, e.g. (true, false) gives SOUND_OFF |
     * APP_ON = 0x6.
     */
    public static int pack(boolean isAppInProgress, boolean isSoundEnabled) {
        return (isSoundEnabled ? SOUND_ON : SOUND_OFF) |
               (isAppInProgress ? APP_ON  : APP_OFF);
    }
}
