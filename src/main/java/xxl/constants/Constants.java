package xxl.constants;

public interface Constants {
    // Game variables saved with the game, two zeros at the start; an interface may hold no static
    // method on a MIDP phone, so no helper builds it.
    public static final int[] gameVars = new int[2];

    final public static int[] sizes = {20, 20};
}
