// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), a push service of
// Google's servers, which can't be had here (it also needs the project's google-services config).
// Like the phone makers' push stand-ins, it answers "not supported": the token request fails, and
// the app's registration code takes its failure path.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Always fails, where real FCM resolves to a registration token.
        return Tasks.forException(new UnsupportedOperationException("Firebase Cloud Messaging is not supported on this device"));
    }
}
