/*
 * Declares an empty final type with no fields, constructors or methods.
 */
package com.elnetro.iraki;

final class ItemRecord {}
