/*
 * Wraps one private SharedPreferences file in static synchronized accessors. SetContext must run
 * first, or every other method hits a null reference. Long and boolean values are stored as
 * strings, and failed payloads as a string set. Writes go through a single shared editor with
 * apply, which updates memory at once and writes to disk in the background.
 */
package com.torviria.pulseandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class StorageService {

    private static SharedPreferences sharedPreferences;
    /**
     * A single editor is reused for every write; each setter applies its change immediately.
     */
    private static SharedPreferences.Editor editor;

    synchronized public static void SetContext(Activity activity)
    {
        // Defines a SharedPreferences object that uses the private mode
        sharedPreferences = activity.getSharedPreferences(
                "pulse.localStoragePrefs", Context.MODE_PRIVATE);

        editor = sharedPreferences.edit();
    }

    synchronized public static boolean hasKey(String key){
        return sharedPreferences.contains(key);
    }

    synchronized public static void setString(String key, String str)
    {
        editor.putString(key, str);
        editor.apply();
    }

    synchronized public static Optional<String> getString(String key)
    {
        String result = sharedPreferences.getString(key, null);
        if (result == null)
        {
            return Optional.empty();
        }

        return Optional.of(result);
    }

    synchronized public static void setInteger(String key, int integer)
    {
        editor.putInt(key, integer);

        editor.apply();
    }

    synchronized public static Integer getInteger(String key, Integer defaultInt)
    {
        // A null default is unboxed by getInt and throws NullPointerException.
        return sharedPreferences.getInt(key, defaultInt);
    }

    synchronized public static void setLong(String key, Long data) {

        //store long values using Strings
        editor.putString(key, Long.toString(data));

        editor.apply();
    }

    synchronized public static Long getLong(String key, Long defaultValue)
    {
        // Checking contains first avoids parsing when the key is absent; a stored value that is
        // not numeric makes parseLong throw.
        if (sharedPreferences.contains(key))
        {
            //load long values using strings
            return Long.parseLong(sharedPreferences.getString(key, Long.toString(defaultValue)));
        }

        return defaultValue;
    }

    synchronized public static void setBool(String key, boolean bool)
    {
        //store boolean values using Strings
        editor.putString(key, Boolean.toString(bool));
        editor.apply();
    }

    synchronized public static boolean getBool(String key, boolean defaultBool)
    {
        //load boolean values using strings
        return Boolean.parseBoolean(sharedPreferences.getString(key, Boolean.toString(defaultBool)));
    }

    synchronized public static String[] failedPayloads(){
        // Returns null if the key was never set, but an empty array after setFailedPayloads(new
        // String[0]); RetryService treats both as having nothing to resend.
        Set<String> data = sharedPreferences.getStringSet("pulse.failedPayloads", null);
        if (data == null)
        {
            return null;
        }

        return data.toArray(new String[0]);
    }

    synchronized public static void setFailedPayloads(String[] payloads){
        if (payloads == null){
            return;
        }
        // The HashSet drops order and duplicates, e.g. ["a","a","b"] is stored as two entries.
        Set<String> data = new HashSet<>(Arrays.asList(payloads));
        editor.putStringSet("pulse.failedPayloads", data);

        editor.apply();
    }

}
