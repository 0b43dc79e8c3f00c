package com.ixtenix.funnetworks.util;

/**
 * Marks a class whose fields are read or written by name (Gson), so an obfuscator keeps them.
 */
public interface NonObfuscatable {
}
