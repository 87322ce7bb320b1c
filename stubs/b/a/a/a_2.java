// Stand-in for the rating-prompt library (obfuscated b.a.a.a), which is not served here.
// It has no store to send the user to, so it never shows a prompt.
package b.a.a;

import android.content.Context;

public class a_2 {
    /** Shows the rating prompt if one is due; returns whether it showed one. */
    public static boolean a(Context context) {
        return false;
    }
}
