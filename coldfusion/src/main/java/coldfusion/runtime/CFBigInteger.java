package coldfusion.runtime;

import java.math.BigInteger;

public class CFBigInteger extends BigInteger implements CFNumber{

	private static final long serialVersionUID = 1L;

	private String image;
	
	/**
	 * Keeps the constructor argument verbatim for toString; BigInteger parsing alone would drop a
	 * leading "+" or zeros.
	 */
	public CFBigInteger(String val) {		
		super(val);
		image = val;
	}

	/**
	 * Returns the string the value was created from instead of
	 * BigInteger's own representation.
	 */
	public String toString() {	
		return image;
	}

	public Object unwrap() {
		return this;
	}

}
