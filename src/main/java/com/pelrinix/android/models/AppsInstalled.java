/*
 * Plain model of the report; each App carries only its name.
 */
package com.pelrinix.android.models;

import java.util.List;

/**
 * The installed-apps report: {"apps": [{"name": "..."}, ...]}.
 */
public class AppsInstalled {
    public List<App> apps;

    public static class App {
        public String name;
    }
}
