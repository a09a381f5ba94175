package app.resources2;

public final class AnimationIds {
    /**
     * Static but not final, so code anywhere can reassign these ids.
     */
    public static int ANIMATION_1 = 2130771980;
    public static int ANIMATION_2 = 2130771999;
    public static int ANIMATION_3 = 2130772000;
}
