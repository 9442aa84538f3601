package xxl.constants;

public interface Constants {
    public static final int[] scratch = createScratch();

    final public static int[] sizes = {20, 20};

    /**
     * The array length follows the marks array, so scratch always holds two zeros.
     */
    static int[] createScratch() {
        byte[] marks = {2, 2};
        return new int[marks.length];
    }
}
