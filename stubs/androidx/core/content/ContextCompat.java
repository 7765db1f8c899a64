// Stand-in for androidx.core (not served here): the called members of ContextCompat,
// handing on to the platform API.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ContextCompat {

    public static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}
