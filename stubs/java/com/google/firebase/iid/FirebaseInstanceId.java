/*
 * Stand-in for Firebase Instance ID (FirebaseInstanceId): no FCM server exists here, so the token is made on
 * the device: a random UUID-based string, created once per process and kept in memory.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "local-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
