package com.jalvedex;

/**
 * Marker for classes that are looked up by name (for example through
 * LangUtils.newSubClassInstance) and so must keep their names when the code is shrunk.
 */
public interface PPYKeepClass {
}
