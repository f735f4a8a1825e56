/*
 * Factory contract whose one method builds a custom over-scroll decorator adapter.
 */
package com.fenvevia.viewsup;

import com.fenvevia.viewsup.adapters.ICustomerOverScrollDecoratorAdapter;

public interface AdapterGenerator {


    ICustomerOverScrollDecoratorAdapter generate();
}
