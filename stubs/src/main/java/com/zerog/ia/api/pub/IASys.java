// Stand-in for the installer host's console streams.
package com.zerog.ia.api.pub;

import java.io.PrintStream;

public class IASys {
	public static final PrintStream err = System.err;
}
