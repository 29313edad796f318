package PrivoRa;

/**
 * Allows to apply a general decoding procedure to a stream in order to get an integer value.
 */
class IntegerDecoder extends BlockBase
{
 int m_Int;

 /**
  * Create a new instance of the IntegerDecoder class.
  */
 public IntegerDecoder()
 {
  tag = 2;
 }

 @Override
 public void encode(EncodingBuffer w) throws ProtocolException
 {
  w.writeInteger(m_Int, tag);
 }

 @Override
 protected void decode()
 {
  // More than 4 content bytes cannot fit an int and are rejected.
  if (length > 4)
   throw new ProtocolException(446, "Error decoding.");
  // Sign-extend from the first byte.
  m_Int = (contents[0] & 0x80) != 0 ? -1 : 0;
  // Big-endian accumulation on top of the sign fill. Bytes FF 7F give -1, then (-1<<8)|0xFF = -1,
  // then (-1<<8)|0x7F = -129.
  for (int i = 0; i < length; i++)
   m_Int = (m_Int << 8) | (contents[i] & 0xff);
 }
}
