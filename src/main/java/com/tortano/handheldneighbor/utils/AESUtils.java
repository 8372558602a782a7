/*
 * Declares an empty utility class with no fields or methods.
 */
package com.tortano.handheldneighbor.utils;

public class AESUtils {
}
