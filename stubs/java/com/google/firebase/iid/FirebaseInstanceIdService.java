package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase class, not the SDK: started with the token-refresh event
 * (com.google.firebase.INSTANCE_ID_EVENT), it calls onTokenRefresh once and stops.
 */
public class FirebaseInstanceIdService extends Service {

    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            FirebaseInstanceId.init(getApplicationContext());
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
