// Stand-in for App Center Crashes, a service that no registry serves and that is not rebuilt here:
// only the class that AppCenter.start is handed.
package com.microsoft.appcenter.crashes;

public final class Crashes {
}
