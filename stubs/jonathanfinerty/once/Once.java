/*
 * Stand-in for the Once library (not served by the registry): remembers which one-time actions
 * the app has done, across starts. initialise loads what was done before.
 */
package jonathanfinerty.once;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class Once {
    private static final Set<String> sDone = new HashSet<>();

    private Once() {
    }

    public static void initialise(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("once", Context.MODE_PRIVATE);
        synchronized (sDone) {
            sDone.clear();
            sDone.addAll(preferences.getAll().keySet());
        }
    }
}
