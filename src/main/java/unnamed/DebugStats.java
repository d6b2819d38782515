package unnamed;

/** Frame statistics shown by the debug line of GameScreen. */
public final class DebugStats {

    /** Frames drawn in the last second */
    public static int count;
}
