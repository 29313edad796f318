package PrivoRa;

/** The Bulk API a ByteBuffer belongs to; ByteBuffer only stores it. */
public class BulkApi {
}
