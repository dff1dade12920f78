package com.lantelio.java2com;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes to analyse, from the class path given in the settings
 * (directories and jars), or from the default loader before one is made.
 */
class GenNetClassLoader {
    private static ClassLoader loader;

    static void createClassLoader(String[] classPath) throws MalformedURLException {
        URL[] urls = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++) {
            urls[i] = new File(classPath[i]).toURI().toURL();
        }
        loader = new URLClassLoader(urls, GenNetClassLoader.class.getClassLoader());
    }

    static Class getClassForName(String className) throws ClassNotFoundException {
        if (loader == null) {
            return Class.forName(className);
        }
        return Class.forName(className, true, loader);
    }
}
