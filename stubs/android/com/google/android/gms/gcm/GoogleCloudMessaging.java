package com.google.android.gms.gcm;

/**
 * STAND-IN for Google's GoogleCloudMessaging (play-services-gcm, which no registry here serves):
 * only the scope of the tokens the app asks for.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
