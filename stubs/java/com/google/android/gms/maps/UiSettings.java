// Stand-in for play-services-maps UiSettings (maps is not in the build): nothing is drawn, the flag is kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
