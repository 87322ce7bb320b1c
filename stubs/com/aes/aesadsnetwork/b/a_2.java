// Stand-in for the AES ads network's initialiser (com.aes.aesadsnetwork, obfuscated b.a), which is not served here.
package com.aes.aesadsnetwork.b;

import android.content.Context;

public class a_2 {
    public static void a(Context context) {
        // no ads network exists here: there is nothing to initialise
    }
}
