package coldfusion.runtime;

import java.math.BigDecimal;

public class CFBigDecimal extends BigDecimal implements CFNumber {

	private static final long serialVersionUID = 1L;
	
	private String image;
	
	/**
	 * Keeps the constructor argument so toString returns that exact text, e.g. "1.50" stays
	 * "1.50".
	 */
	public CFBigDecimal(String val) {
		super(val);
		image = val;
	}
	
	/**
	 * Returns the string the value was created from instead of
	 * BigDecimal's own representation.
	 */
	public String toString() {
		return image;
	}

	/**
	 * Returns this object itself, so callers still get the original string from toString.
	 */
	public Object unwrap() {
		return this;
	}
}
