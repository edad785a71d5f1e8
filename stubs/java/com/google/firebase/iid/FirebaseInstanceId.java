package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Firebase class, not the SDK: there is no Firebase server here, so this install's
 * token is a random id made on first use and kept in the app's preferences. FirebaseInstanceIdService
 * sets the context before it calls onTokenRefresh.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;
    private final SharedPreferences mPreferences;

    private FirebaseInstanceId(Context context) {
        mPreferences = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
    }

    static synchronized void init(Context context) {
        sInstance = new FirebaseInstanceId(context);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        String token = mPreferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPreferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
