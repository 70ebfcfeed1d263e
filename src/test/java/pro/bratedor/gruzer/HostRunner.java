package pro.bratedor.gruzer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.net.URL;

import standin.GruzerServer;

/**
 * The test host: once per JVM it installs Android's own http handler, starts the stand-in server
 * on loopback and points the app's server and crash collector settings at it. The server stays
 * outside Robolectric's sandbox, so tests reach it through {@link #server}.
 */
public class HostRunner extends RobolectricTestRunner {

    public static GruzerServer server;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startHost();
    }

    public static synchronized void startHost() {
        // Runs once per JVM, although a runner is built for each test class.
        // setURLStreamHandlerFactory throws if it is called twice.
        if (server != null) {
            return;
        }
        try {
            // Only http gets Android's handler. Returning null leaves every other protocol to the
            // default handlers.
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
            server = new GruzerServer("stubs/seed.txt");
            // Port 0 lets the system choose a free port; base is the server's address.
            String base = server.start(0);
            System.setProperty("gruzer.server", base);
            System.setProperty("gruzer.crashes", base + "/crashes");
        } catch (Exception e) {
            // If the host cannot start, every test class fails while it is being constructed.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Both are loaded outside the sandbox, so tests and this runner see the same static
        // server.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(HostRunner.class)
                .doNotAcquirePackage("standin")
                .build();
    }
}
