/*
 * Picks colors from a fixed palette, either at random or stably from a key's hash, or builds a hue
 * from a random number seeded with the key. DEFAULT is chosen once, when the class loads,
 * according to the platform version.
 */
package obverix.omlib.ui.util;

import android.graphics.Color;
import android.os.Build;

import java.util.Random;

public class ColorGenerator {
    public static ColorGenerator DEFAULT;
    /**
     * The golden ratio; the fractional parts of its multiples spread hues around the color wheel.
     */
    public static double PHI = (1 + Math.sqrt(5)) / 2;

    private final Random random;

    private final float[] hsv;

    private final int[] colors;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DEFAULT = ColorGenerator.createMaterial();
        } else {
            DEFAULT = ColorGenerator.createPrimary();
        }
    }

    public static ColorGenerator createMaterial() {
        return create(new int[] {
                0xffe57373,
                0xfff06292,
                0xffba68c8,
                0xff9575cd,
                0xff7986cb,
                0xff64b5f6,
                0xff4fc3f7,
                0xff4dd0e1,
                0xff4db6ac,
                0xff81c784,
                0xffaed581,
                0xffff8a65,
                0xffd4e157,
                0xffffd54f,
                0xffffb74d,
                0xffa1887f,
                0xff90a4ae
        });
    }

    public static ColorGenerator createPrimary() {
        return create(new int[] {
                0xfff16364,
                0xfff58559,
                0xfff9a43e,
                0xffe4c62e,
                0xff67bf74,
                0xff59a2be,
                0xff2093cd,
                0xffad62a7,
                0xff805781
        });
    }

    public static ColorGenerator create(int[] colors) {
        return new ColorGenerator(colors);
    }

    private ColorGenerator(int[] colors) {
        this.colors = colors;
        random = new Random();
        hsv = new float[3];
        // Saturation and value are fixed; only the hue at index 0 changes from call to call.
        hsv[1] = 0.5f;
        hsv[2] = 0.95f;
    }

    public int getRandomColor() {
        return colors[random.nextInt(colors.length)];
    }

    public int getColor(Object key) {
        // The same key always maps to the same color. The remainder can be negative, hence
        // Math.abs: a hash of -7 with 9 colors gives -7 % 9 = -7, so index 7. A null key maps to
        // index 0.
        return colors[Math.abs((key == null ? 0 : key.hashCode()) % colors.length)];
    }

    public int getAlternateRandomColor(Object key) {
        // Reseeding with the key's hash gives equal keys the same result. It also changes the
        // Random shared with getRandomColor.
        random.setSeed(key == null ? 0 : key.hashCode());
        int value = random.nextInt();
        // Keeps the fractional part of value times PHI, which lies in [0, 1) even for negative
        // values, and scales it to a whole-degree hue from 0 to 359.
        hsv[0] = (float) Math.floor(((value * PHI) - Math.floor(value * PHI)) * 360);
        return Color.HSVToColor(hsv);
    }
}
