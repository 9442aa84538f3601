package xxl.constants;

public interface Constants {
    // Two zeros; an interface may hold no static method on a MIDP phone, so no helper builds it.
    public static final int[] scratch = new int[2];

    final public static int[] sizes = {20, 20};
}
