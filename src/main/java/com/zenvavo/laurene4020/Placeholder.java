/*
 * Declares an empty final class with no members or behaviour.
 */
package com.zenvavo.laurene4020;

public final class Placeholder { }
