package PrivoRa;

import java.io.ByteArrayOutputStream;

/** An in-memory output whose bytes toByteArray returns. */
class ByteOutput extends ByteArrayOutputStream {
}
