/*
 * Declares an empty final class with no fields or methods.
 */
package dev.telsania.linkedportals.operations;

public final class Operation {}
