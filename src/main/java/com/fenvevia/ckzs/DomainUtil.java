/*
 * Offers a static init method whose body performs no work when called.
 */
package com.fenvevia.ckzs;

public abstract class DomainUtil {
    public static void init() {
    }
}
