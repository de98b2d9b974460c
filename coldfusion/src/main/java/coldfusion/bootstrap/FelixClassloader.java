package coldfusion.bootstrap;

/**
 * Class loader of the module framework. The framework hands its loader in through
 * BootstrapClassLoader.setFelixClassloader; classes found neither by the bootstrap loader nor by
 * its parent are looked up here.
 */
public abstract class FelixClassloader extends ClassLoader {

    protected FelixClassloader(ClassLoader parent) {
        super(parent);
    }
}
