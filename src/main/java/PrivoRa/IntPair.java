/*
 * Holds two package-visible int fields, start and end, with no behavior.
 */
package PrivoRa;

class IntPair {
    int start;
    int end;
}
