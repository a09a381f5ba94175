package app.shortcut;

/**
 * Drawable resource id. It must match the generated id.
 */
public final class DrawableIds {
    public static int iconDrawable = 2131231050;
}
