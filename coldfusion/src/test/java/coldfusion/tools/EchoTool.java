package coldfusion.tools;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.util.Arrays;

/** A command line tool for CLIInvokerTest: prints its arguments and how it was loaded. */
public class EchoTool {
    public static void main(String[] args) {
        ClassLoader l = EchoTool.class.getClassLoader();
        System.out.println(Arrays.toString(args) + " " + (l instanceof BootstrapClassLoader) + " "
                + (l == BootstrapClassLoader.instance()) + " " + (l == Thread.currentThread().getContextClassLoader()));
    }
}
