package PrivoRa;

/**
 * Fixed-size buffer that accumulates written bytes.
 */
public class ByteBuffer
{
 /**
  * Create a new instance of the ByteBuffer class.
  * @param size Size of the buffer.
  * @param bulkApi Bulk API instance associated with the buffer.
  */
 public ByteBuffer(int size, BulkApi bulkApi)
 {
  m_Data = new byte[size];
  m_Position = 0;
  m_bulkApi = bulkApi;
 }

 /**
  * Returns the underlying byte array used to store the data.
  * @return Instance of the byte array.
  */
 public byte[] getData()
 {
  // Returns the backing array itself, not a copy; bytes at or past getPosition() have never been
  // written.
  return m_Data;
 }

 /**
  * Gets the current position of the buffer.
  * @return Current position in the buffer.
  */
 public int getPosition()
 {
  return m_Position;
 }

 /**
  * Gets the maximum capacity of the buffer.
  * @return Capacity of the buffer.
  */
 public int getCapacity()
 {
  return m_Data.length;
 }

 /**
  * Write bytes to the buffer.
  * @param data Array containing the data.
  * @param offset Offset in the array to start reading bytes from.
  * @param count Number of bytes to copy.
  * @exception Exception Thrown when the buffer size is not large enough.
  */
 public void write(byte[] data, int offset, int count) throws Exception
 {
  // The check runs before the copy, so a rejected write leaves position and contents unchanged.
  // For example, with capacity 10, position 8 and count 3, it throws.
  if (getPosition() + count > getCapacity())
   throw new Exception("Buffer size is not enough.");
  System.arraycopy(data, offset, m_Data, m_Position, count);
  m_Position += count;
 }

 private byte[] m_Data;
 private int m_Position;
 private BulkApi m_bulkApi;
}
