/*
 * Holds a shared base URL whose trailing slash lets appended names form paths.
 */
package com.raldevel.glamarcore.utils;

public class NetworkConstants {
    public static final String BASE_URL = "https://storage.example/so-files/";
}
