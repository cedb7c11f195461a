// Stand-in for the maker's A/V library (tekniqueav, a renderer: plain stand-in): the GL setup a StreamView renders with.
package com.cydenia.tekniqueav;

import android.content.Context;

public class KGLSetup {

    public KGLSetup(Context context) {
    }
}
