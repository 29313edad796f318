/*
 * Expands the key once in the constructor into an 18-entry key array and four 256-entry tables
 * through BlowfishEngine. Each processBuffer call then transforms the inherited buffer in place
 * with those same arrays.
 */
package PrivoRa;

class BlockCipherAdapter extends BlockCipher {

	private int[] blockKeys = new int[18];
	private int[] table0 = new int[256];
	private int[] table1 = new int[256];
	private int[] table2 = new int[256];
	private int[] table3 = new int[256];

	BlockCipherAdapter(byte[] key, byte[] iv, int padding, int op, int mode) {
		super(iv, 8, 8, padding, op, mode);
		BlowfishEngine.expandKey(key, this.blockKeys, this.table0, this.table1, this.table2,
				this.table3); // pre-expansion keys
		// Both flags are set only after expansion has filled the arrays that processBuffer reads.
		this.keySet = true;
		this.ready = true;
	}

	@Override
	protected void processBuffer() throws Exception {
		BlowfishEngine.transformBlock(this.buffer, this.blockKeys, this.table0, this.table1, this.table2,
				this.table3);
	}
}
