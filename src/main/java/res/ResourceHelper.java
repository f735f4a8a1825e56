package res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import color.ColorStateListHelper;
import drawable.DrawableManager;

/**
 * A static facade. Results, including those for an unknown id, are whatever the delegates return.
 */
public abstract class ResourceHelper {

    public static ColorStateList getColorStateList(Context context, int id) {
        return ColorStateListHelper.getColorStateList(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return DrawableManager.getInstance().getDrawable(context, id);
    }
}
