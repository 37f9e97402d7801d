package com.galvatro.myguidecreator.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvatro.myguidecreator.restapi.model.User;
import com.google.gson.Gson;

/**
 * Persists the logged-in User as JSON under one key in a private preferences file.
 */
public class AppSessionManager {
    // Shared preferences file name
    private static final String PREF_NAME = "MyGuidePlayerSDK";

    private static final String KEY_USER = "user";

    // Shared Preferences
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Constructor
    public AppSessionManager(Context context) {
        this._context = context;
        // One editor is created here and reused by every write.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void saveUser (User user) {
        String userString = new Gson().toJson(user);
        editor.putString(KEY_USER, userString);
        editor.apply();
        editor.commit();
     }

    public User getUser() {
        // Null when no user was saved or the session was cleared.
        String userString = pref.getString(KEY_USER, null);
        if (userString != null) {
            return new Gson().fromJson(userString, User.class);
        }
        return null;
    }

    //Logout - Clears session
    public void clearSession(){
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.apply();
        editor.commit();
    }
}
