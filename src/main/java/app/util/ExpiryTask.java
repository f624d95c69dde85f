/*
 * Timer task that, when run, marks its owning ExpiryTimer as expired.
 */
package app.util;

import java.util.TimerTask;

public final class ExpiryTask extends TimerTask {
    public final ExpiryTimer owner;

    @Override
    public void run() {
        owner.expired = true;
    }

    public ExpiryTask(ExpiryTimer owner){
        this.owner = owner;
    }
}
