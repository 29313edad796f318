package PrivoRa;

/** A record held as a field of another record. */
class NestedRecord extends RecordBase {
}
