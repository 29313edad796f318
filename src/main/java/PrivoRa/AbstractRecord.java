/*
 * Declares an abstract record type that adds no members to RecordBase.
 */
package PrivoRa;

public abstract class AbstractRecord extends RecordBase
{
}
