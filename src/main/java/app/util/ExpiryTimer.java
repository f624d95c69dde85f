/*
 * Holds an expired flag, set by an ExpiryTask, and its Timer.
 */
package app.util;

import java.util.Timer;

public final class ExpiryTimer {
    public boolean expired = false;
    public Timer timer = new Timer();
}
