/*
 * Declares an abstract class with no members, so nothing can instantiate it.
 */
package com.fenvevia.ckzs;

public abstract class MainActivitySupport {
}
