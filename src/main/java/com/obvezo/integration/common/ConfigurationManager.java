/*
 * Reads key-value settings once from a configuration file beside the jar that holds this class,
 * then serves them through static lookups. A static initializer builds the single instance when
 * the class loads. The constructor finds the directory and parses the file into a map, and the
 * getters only read that map afterwards. A missing file leaves the map empty, so every lookup
 * returns null.
 */
package com.obvezo.integration.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Load Configuration file
 * Method Name Return Type Description
 * getValue(key) String return the value of the configuration key in string
 */
public class ConfigurationManager {
    private static ConfigurationManager instance;
    private String configFilePath;
    private Map<String, String> configurations;

    static {
        // An empty path makes the constructor take the directory from the jar location.
        instance = new ConfigurationManager("");
    }

    private ConfigurationManager(String configFilePath) {
        this.configurations = new HashMap<String, String>();
        if (configFilePath == null || configFilePath.length() == 0) {
            configFilePath = getJarPath();
        }
        this.configFilePath = configFilePath + File.separator + "tm1.cfg";

        readConfig();
    }

    public static String getValue(String key) {
        return getInstance().configurations.get(key);
    }

    public static Integer getIntValue(String key) {
        String value = getInstance().configurations.get(key);
        // An absent key gives null, while a non-numeric value makes parseInt throw
        // NumberFormatException.
        return value != null ? Integer.parseInt(value) : null;
    }

    private static ConfigurationManager getInstance() {
        return instance;
    }

    //get the jar file path. Configuration file is supposed to be at the same directory.
    private String getJarPath() {
        ClassLoader loader = this.getClass().getClassLoader();

        String classPath = this.getClass().getName().replaceAll("\\.", "/");
        URL classUrl = loader.getResource(classPath + ".class");
        String jarPath = null;

        try {
            // Example: a class resource at jar:file:/opt/app/lib/x.jar!/com/... has getFile
            // file:/opt/app/lib/x.jar!/com/..., whose path is /opt/app/lib/x.jar!/com/...; cutting
            // before .jar and then at the last separator gives /opt/app/lib.
            jarPath = new URL(classUrl.getFile()).getPath();
        } catch (MalformedURLException ex) {
            return "";
        }

        jarPath = jarPath.substring(0, jarPath.indexOf(".jar"));
        jarPath = jarPath.replace("/", File.separator);
        return jarPath.substring(0, jarPath.lastIndexOf(File.separator));
    }

    private void readConfig() {
        File file = new File(configFilePath);
        if (!file.exists()) return;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            for (String line; (line = br.readLine()) != null; ) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#") && line.contains(",")) {
                    // Splits at the first comma only, so a,b,c gives key a and value b,c; a
                    // repeated key keeps its last value.
                    String[] items = line.split(",", 2);
                    String key = items[0].trim();
                    String value = items[1].trim();
                    configurations.put(key, value);
                }
            }
            br.close();
        } catch (IOException e) {
        }
    }
}
