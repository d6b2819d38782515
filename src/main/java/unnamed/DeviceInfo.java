package unnamed;

/** Size of the game canvas and access to the texts. */
public final class DeviceInfo {

    public static int getWidth() {
        // Reads DCWall.instance, so it works only after the canvas is constructed.
        return DCWall.instance.getWidth();
    }

    public static int getHeight() {
        return DCWall.instance.getHeight();
    }

    public static int screenWidth() {
        return getWidth();
    }

    public static int screenHeight() {
        return getHeight();
    }

    public static String getText(int id) {
        return Text.getText(id);
    }
}
