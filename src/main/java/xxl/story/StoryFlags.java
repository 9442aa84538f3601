package xxl.story;

/**
 * Story flags that New Game clears.
 */
public final class StoryFlags {
    /**
     * These are static, so they last for the whole run, and all start false.
     */
    public static boolean introShown;
    public static boolean eventShown;
    public static boolean endingShown;
}
