package app.util;

public final class ArgbColor {
    public int alpha;
    public int red;
    public int green;
    public int blue;

    public static final ArgbColor BLACK = new ArgbColor(255, 0, 0, 0);
    public static final ArgbColor WHITE = new ArgbColor(255, 255, 255, 255);

    public ArgbColor(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** Channel average scaled by 1.5 and capped at 255; a fully transparent color counts as white. */
    public final int getBrightness() {
        // Checked first, so a transparent color never reaches the averaging step.
        if (alpha == 0) return 255;
        // Worked example: channels (100, 50, 0) average 50, scaled to 75; any average above 170
        // scales past 255 and is capped.
        int avr = (int) ((float) ((red + green + blue) / 3.0) * 1.5f);
        return (avr <= 255) ? avr : 255;
    }
}
