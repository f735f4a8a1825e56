/*
 * Orders reflected methods by name using String ordering; same-named overloads tie.
 */
package com.fenvevia.ckzs

import java.lang.reflect.Method

object DumpMethodOrder : Comparator<Method> {
  override fun compare(a: Method, b: Method) =
      compareValues(a.name, b.name)
}
