package PrivoRa;

/**
 * Handles the encoding/decoding of an entire message, including the header & body.
 */
class MessageCodec extends BlockBase {
  /**
   * The header codec.
   */
  DataBlock headerCodec = new DataBlock();
  
  /**
   * The body codec.
   */
  DataBlock bodyCodec = new DataBlock();
  
  public MessageCodec() {
    // tag of the encoded message
    tag = 0x30;
  }
  
  /**
   * Encodes the header and body and appends the tagged result.
   *
   * @param out The buffer that receives the encoded message.
   */
  @Override
  public void encode(EncodingBuffer out) throws ComponentException {
    EncodingBuffer message = new EncodingBuffer();
    
    // The header is encoded before the body, and decode reads them back in the same order.
    headerCodec.encode(message);
    bodyCodec.encode(message);

    message.setTag(tag);
    out.append(message.toBytes());
  }

  /**
   * Decodes the header and body.
   *
   * @param body The encoded data.
   * @param in Offset to read.
   */
  @Override
  protected int decode(byte[] body, int in) {
    // header
    in = headerCodec.parse(body, in);
    // On failure the offset reached so far is returned and finishDecode is skipped.
    if (!headerCodec.complete)
      return in;
    
    // body
    in = bodyCodec.parse(body, in);
    if (!bodyCodec.complete)
      return in;

    // success
    return finishDecode(body, in);
  }
}
