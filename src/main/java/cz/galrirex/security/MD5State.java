/*
 * Working state for an MD5 computation: a 64-byte block buffer, four 32-bit chaining words and a
 * running count. The copy constructor takes a full snapshot of another state.
 */
package cz.galrirex.security;

class MD5State {
	/** 64-byte buffer (512 bits) for storing to-be-hashed characters */
	byte[] buffer = new byte[64];
	
	/** 128-bit state */
	int[] state;

	/** 64-bit counter */
	long count = 0;
	
	
	public MD5State() {
		super();
	
		this.state = new int[4];
		// These four words are the standard MD5 initial chaining values.
		this.state[0] = 0x67452301;
		this.state[1] = 0xefcdab89;
		this.state[2] = 0x98badcfe;
		this.state[3] = 0x10325476;
	}
	
	public MD5State(MD5State from) {
		this();
		
		int i;
		
		for (i = 0; i < this.buffer.length; i++) {
			this.buffer[i] = from.buffer[i];
		}
		for (i = 0; i < this.state.length; i++) {
			this.state[i] = from.state[i];
		}

		this.count = from.count;
	}
	
}
