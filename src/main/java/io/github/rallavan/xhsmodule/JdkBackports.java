/*
 * Computes polynomial hash combinations, record-style strings and immutable sets for mixed field
 * lists. Each hash method starts from the first field's hash and, for every later field in
 * argument order, multiplies the running value by 31 and adds that field's hash; int overflow
 * wraps silently. Field hashes come from Boolean.hashCode, Long.hashCode, Objects.hashCode, or the
 * int value itself. The methods share no state and can be called in any order.
 */
package io.github.rallavan.xhsmodule;

import java.util.Objects;

// 与 JDK 等价的哈希组合、记录 toString 和 Set.of 辅助方法
public final class JdkBackports {
  /**
   * Example: hashInts2(1, 2) = 31 * 1 + 2 = 33.
   */
  public static int hashInts2(int x, int y) {
    return 31 * x + y;
  }

  /**
   * Folds twelve ints left to right; if every value is zero except x12 = 5, the result is 5,
   * because the earlier zeros add nothing.
   */
  public static int hashInts12(
    int x1,
    int x2,
    int x3,
    int x4,
    int x5,
    int x6,
    int x7,
    int x8,
    int x9,
    int x10,
    int x11,
    int x12
  ) {
    return ((((((((((x1 * 31 + x2) * 31 + x3) * 31 + x4) * 31 + x5) * 31 + x6) * 31 + x7) * 31 + x8)
        * 31 + x9) * 31 + x10) * 31 + x11) * 31 + x12;
  }

  /**
   * Objects.hashCode gives 0 for null, so hashIntAndObject(3, null) = 93.
   */
  public static int hashIntAndObject(int x, Object o) {
    return 31 * x + Objects.hashCode(o);
  }

  /**
   * Example: hashIntAndObjects2(1, null, null) = 31 * (31 * 1 + 0) + 0 = 961.
   */
  public static int hashIntAndObjects2(int x, Object o1, Object o2) {
    return 31 * ( 31 * x + Objects.hashCode(o1) ) + Objects.hashCode(o2);
  }

  public static int hashIntAndObjects5(
    int x,
    Object o1,
    Object o2,
    Object o3,
    Object o4,
    Object o5
  ) {
    return ((((x * 31 + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2)) * 31
        + Objects.hashCode(o3)) * 31 + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5);
  }

  /**
   * Long.hashCode XORs the upper 32 bits into the lower ones, so a long field takes one int step
   * like any other field.
   */
  public static int hashLongAndObject(long x, Object o) {
    return 31 * Long.hashCode(x) + Objects.hashCode(o);
  }

  public static int hashLongAndObjects4(
    long x,
    Object o1,
    Object o2,
    Object o3,
    Object o4
  ) {
    // Long.hashCode(0) is 0, so a zero long with four null objects hashes to 0.
    return 31 *(
        31 * (
          31 * ( 31 * Long.hashCode(x) + Objects.hashCode(o1) ) +
          Objects.hashCode(o2)
        )
         + Objects.hashCode(o3)
    ) +
    Objects.hashCode(o4);
  }

  public static int hashLongAndObjects5(
    long x,
    Object o1,
    Object o2,
    Object o3,
    Object o4,
    Object o5
  ) {
    return 31 *(
        31 *(
          31 * (
            31 * ( 31 * Long.hashCode(x) + Objects.hashCode(o1) ) +
            Objects.hashCode(o2)
          )
           + Objects.hashCode(o3)
        )
         + Objects.hashCode(o4)
    ) +
    Objects.hashCode(o5);
  }

  /**
   * Example: hashObjects2("a", null) = 31 * 97 + 0 = 3007.
   */
  public static int hashObjects2(Object o1, Object o2) {
    return 31 * Objects.hashCode(o1) + Objects.hashCode(o2);
  }

  public static int hashObjects3(Object o1, Object o2, Object o3) {
    return 31 * ( 31 * Objects.hashCode(o1) + Objects.hashCode(o2) ) + Objects.hashCode(o3);
  }

  public static int hashObjects4(Object o1, Object o2, Object o3, Object o4) {
    return 31 *(
        31 * ( 31 * Objects.hashCode(o1) + Objects.hashCode(o2) ) +
        Objects.hashCode(o3)
    ) +
    Objects.hashCode(o4);
  }

  public static int hashObjects5(
    Object o1,
    Object o2,
    Object o3,
    Object o4,
    Object o5
  ) {
    return 31 *(
        31 *(
          31 * ( 31 * Objects.hashCode(o1) + Objects.hashCode(o2) ) +
          Objects.hashCode(o3)
        )
         + Objects.hashCode(o4)
    ) +
    Objects.hashCode(o5);
  }

  public static int hashObjects6(
    Object o1,
    Object o2,
    Object o3,
    Object o4,
    Object o5,
    Object o6
  ) {
    return 31 *(
        31 *(
          31 *(
            31 * ( 31 * Objects.hashCode(o1) + Objects.hashCode(o2) ) +
            Objects.hashCode(o3)
          )
           + Objects.hashCode(o4)
        )
         + Objects.hashCode(o5)
    ) +
    Objects.hashCode(o6);
  }

  /**
   * A null contributes 0 at its step but is still multiplied by 31 at every later step, so the
   * same values in another order usually give another result.
   */
  public static int hashObjects10(
    Object x1,
    Object x2,
    Object x3,
    Object x4,
    Object x5,
    Object x6,
    Object x7,
    Object x8,
    Object x9,
    Object x10
  ) {
    return ((((((((Objects.hashCode(x1) * 31 + Objects.hashCode(x2)) * 31 + Objects.hashCode(x3)) * 31
        + Objects.hashCode(x4)) * 31 + Objects.hashCode(x5)) * 31 + Objects.hashCode(x6)) * 31
        + Objects.hashCode(x7)) * 31 + Objects.hashCode(x8)) * 31 + Objects.hashCode(x9)) * 31
        + Objects.hashCode(x10);
  }

  /**
   * The int x is added unchanged as its own hash, between the boolean and the long.
   */
  public static int hashBoolIntLongObjects3(
    boolean z,
    int x,
    long y,
    Object o1,
    Object o2,
    Object o3
  ) {
    return 31 *(
        31 *(
          31 * (
            31 *(
              31 * Boolean.hashCode(z)
               + x
            )
             + Long.hashCode(y)
          )
           + Objects.hashCode(o1)
        )
         + Objects.hashCode(o2)
    ) +
    Objects.hashCode(o3);
  }

  public static int hashBoolLongObjects4(
    boolean z,
    long x,
    Object o1,
    Object o2,
    Object o3,
    Object o4
  ) {
    return 31 *(
        31 *(
          31 * (
            31 * (
              31 * Boolean.hashCode(z) +
              Long.hashCode(x)
            )
             + Objects.hashCode(o1)
          )
           + Objects.hashCode(o2)
        )
         + Objects.hashCode(o3)
    ) +
    Objects.hashCode(o4);
  }

  /**
   * Boolean.hashCode is 1231 for true and 1237 for false, so hashBoolAndObject(true, null) = 31 *
   * 1231 = 38161.
   */
  public static int hashBoolAndObject(boolean x, Object o) {
    return 31 * Boolean.hashCode(x) + Objects.hashCode(o);
  }

  public static int hashBoolAndObjects3(boolean x, Object o1, Object o2, Object o3) {
    return 31 * ( 31 * ( 31 * Boolean.hashCode(x) + Objects.hashCode(o1) ) + Objects.hashCode(o2) ) + Objects.hashCode(o3);
  }

  public static int hashBoolAndObjects5(
    boolean x,
    Object o1,
    Object o2,
    Object o3,
    Object o4,
    Object o5
  ) {
    return 31 *(
        31 *(
          31 * (
            31 * ( 31 * Boolean.hashCode(x) + Objects.hashCode(o1) ) +
            Objects.hashCode(o2)
          )
           + Objects.hashCode(o3)
        )
         + Objects.hashCode(o4)
    ) +
    Objects.hashCode(o5);
  }

  /**
   * Folds the two booleans, the int, the long, and then all nine objects, in argument order.
   */
  public static int hashBoolsIntLongObjects8(
    boolean z1,
    boolean z2,
    int x1,
    long x2,
    Object o1,
    Object o2,
    Object o3,
    Object o4,
    Object o5,
    Object o6,
    Object o7,
    Object o8,
    Object o9
  ) {
    return (((((((((((Boolean.hashCode(z1) * 31 + Boolean.hashCode(z2)) * 31 + x1) * 31 + Long.hashCode(x2)) * 31
        + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2)) * 31 + Objects.hashCode(o3)) * 31
        + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5)) * 31 + Objects.hashCode(o6)) * 31
        + Objects.hashCode(o7)) * 31 + Objects.hashCode(o8)) * 31 + Objects.hashCode(o9);
  }

  public static int hashBoolsAndObjects2(
    boolean b1,
    boolean b2,
    Object o1,
    Object o2
  ) {
    return ((Boolean.hashCode(b1) * 31 + Boolean.hashCode(b2)) * 31 + Objects.hashCode(o1)) * 31
        + Objects.hashCode(o2);
  }

  public static int hashBoolsAndObjects3(
    boolean b1,
    boolean b2,
    Object o1,
    Object o2,
    Object o3
  ) {
    return 31 *(
        31 *(
          31 *(
            31 * Boolean.hashCode(b1) +
            Boolean.hashCode(b2)
          ) +
          Objects.hashCode(o1)
        ) +
        Objects.hashCode(o2)
    ) +
    Objects.hashCode(o3);
  }

  /**
   * Folds three booleans, then the int x unchanged, then four objects.
   */
  public static int hashBoolsIntObjects4(
    boolean z1,
    boolean z2,
    boolean z3,
    int x,
    Object o1,
    Object o2,
    Object o3,
    Object o4
  ) {
    return 31 *(
        31 *(
          31 *(
            31 * (
              31 * (
                31 *(
                  31 * Boolean.hashCode(z1)
                   + Boolean.hashCode(z2)
                )
                 + Boolean.hashCode(z3)
              )
               + x
            )
             + Objects.hashCode(o1)
          )
           + Objects.hashCode(o2)
        )
         + Objects.hashCode(o3)
    ) +
    Objects.hashCode(o4);
  }

  public static int hashBoolsAndObjects6(
    boolean z1,
    boolean z2,
    boolean z3,
    Object o1,
    Object o2,
    Object o3,
    Object o4,
    Object o5,
    Object o6
  ) {
    return (((((((Boolean.hashCode(z1) * 31 + Boolean.hashCode(z2)) * 31 + Boolean.hashCode(z3)) * 31
        + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2)) * 31 + Objects.hashCode(o3)) * 31
        + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5)) * 31 + Objects.hashCode(o6);
  }

  /**
   * Example: four false values give ((1237 * 31 + 1237) * 31 + 1237) * 31 + 1237 = 38079808.
   */
  public static int hashBooleans4(
    boolean z1,
    boolean z2,
    boolean z3,
    boolean z4
  ) {
    return ((Boolean.hashCode(z1) * 31 + Boolean.hashCode(z2)) * 31 + Boolean.hashCode(z3)) * 31
        + Boolean.hashCode(z4);
  }

  /**
   * Builds "SimpleName[name1=value1, name2=value2]" by pairing the i-th name with objects[i];
   * StringBuilder prints null values as null. objects must have at least as many entries as names,
   * or indexing fails.
   */
  public static String toRecordString(
    final Object[] objects,
    final Class<?> clazz,
    final String names
  ) {
    // Splitting an empty string on ';' yields one empty name, which would print "=" plus
    // objects[0]; the empty array gives "SimpleName[]" instead.
    final String[] splitNames = names.length() == 0 ? new String[0] : names.split(";");
    StringBuilder str = new StringBuilder();
    str.append( clazz.getSimpleName() ).append("[");
    for ( int i = 0; i < splitNames.length; i++ ) {
      str.append( splitNames[i] ).append("=").append( objects[i] );
      // A separator goes only between pairs, never after the last one.
      if ( i != splitNames.length -1 ) {
        str.append(", ");
      }
    }
    str.append("]");
    return str.toString();
  }

  /**
   * Set.of throws NullPointerException for a null element and IllegalArgumentException for
   * duplicates, and returns an unmodifiable set; every setOf helper follows these rules.
   */
  public static <T> java.util.Set<T> setOf2(T obj1, T obj2) {
    return java.util.Set.of(obj1, obj2);
  }

  public static <T> java.util.Set<T> setOf3(T obj1, T obj2, T obj3) {
    return java.util.Set.of(obj1, obj2, obj3);
  }

  public static <T> java.util.Set<T> setOf4(T obj1, T obj2, T obj3, T obj4) {
    return java.util.Set.of(obj1, obj2, obj3, obj4);
  }

  public static <T> java.util.Set<T> setOf5(T obj1, T obj2, T obj3, T obj4, T obj5) {
    return java.util.Set.of(obj1, obj2, obj3, obj4, obj5);
  }

  public static <T> java.util.Set<T> setOf6(
    T obj1,
    T obj2,
    T obj3,
    T obj4,
    T obj5,
    T obj6
  ) {
    return java.util.Set.of(obj1, obj2, obj3, obj4, obj5, obj6);
  }

  /**
   * Nine elements go to the varargs form of Set.of, which has the same null and duplicate rules.
   */
  public static <T> java.util.Set<T> setOf9(
    T obj1,
    T obj2,
    T obj3,
    T obj4,
    T obj5,
    T obj6,
    T obj7,
    T obj8,
    T obj9
  ) {
    return java.util.Set.of(obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8, obj9);
  }
}
