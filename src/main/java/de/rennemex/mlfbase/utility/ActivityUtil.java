/*
 * Resolves an activity class from its fully qualified name, first stripping any "class " text such
 * as Class.toString() produces. An empty name gives null, and an unknown name prints the stack
 * trace and gives null.
 */
package de.rennemex.mlfbase.utility;

import android.app.Activity;
import android.text.TextUtils;

public class ActivityUtil {

    public static Class<? extends Activity> createActivityFromClass(String activityName) {
        if (TextUtils.isEmpty(activityName)) return null;
        Class activityClass = null;
        try {
            activityName = activityName.replace("class ", "");
            activityClass = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return activityClass;
    }
}
