package window;

/**
 * Bits a StandOutWindowService subclass returns from getFlags(id) to shape its overlay windows.
 */
public final class WindowFlags {
    /** The window has no frame or title bar of its own: the content fills it. */
    public static final int FLAG_NO_DECORATION = 1;
    /** The user cannot drag the window. */
    public static final int FLAG_NOT_MOVABLE = 1 << 1;
    /** The user cannot resize the window. */
    public static final int FLAG_NOT_RESIZABLE = 1 << 2;

    private WindowFlags() {
    }
}
