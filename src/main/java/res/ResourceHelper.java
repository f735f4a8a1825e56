/*
 * Thin static wrappers that resolve a color state list through ContextCompat and a drawable
 * through AppCompat's ResourceManagerInternal, for the given context and resource ID.
 */
package res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.ResourceManagerInternal;

public abstract class ResourceHelper {

    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ResourceManagerInternal.get().getDrawable(context, id);
    }
}
