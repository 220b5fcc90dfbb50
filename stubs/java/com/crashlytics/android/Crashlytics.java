// Stand-in for Crashlytics (the Fabric SDK is retired and not served by the registry); reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
