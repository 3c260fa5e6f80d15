// Stand-in for Play Integrity's IntegrityManagerFactory, which no registry here serves.
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    public static StandardIntegrityManager createStandard(Context context) {
        // Context ignored; Play Integrity's factory uses it.
        return new StandardIntegrityManager();
    }
}
