/*
 * Stores an element's tag and raw contents, taking the length from the contents array.
 */
package PrivoRa;

/** Any element, its contents kept raw. A new one is NULL (05 00). */
class DataBlock extends BlockBase {
	DataBlock() {
		this(5, new byte[0]);
	}

	DataBlock(int tag, byte[] contents) {
		this.tag = tag;
		this.contents = contents;
		this.length = contents.length;
	}
}
