package tools;

/**
 * The game's preset colours and the colour wheel of the picker.
 */
public final class ColorBase {
    /**
     * Holds constants only.
     */
    private ColorBase() {
    }

    /** Background, board, board border and hint, in SelectColors' row order. */
    public static final int[] preset_colors = {0xFFFFFFFF, 0xFF388E3C, 0xFF1F231F, 0xFFFFFF00};

    /** Twelve hues around the wheel, as RGB without alpha. */
    public static final int[] color_wheel_mod = {
        0xFF0000, 0xFF8000, 0xFFFF00, 0x80FF00, 0x00FF00, 0x00FF80,
        0x00FFFF, 0x0080FF, 0x0000FF, 0x8000FF, 0xFF00FF, 0xFF0080,
    };
}
