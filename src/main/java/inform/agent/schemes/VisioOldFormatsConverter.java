/*
 * Converts an in-memory Visio drawing into another Visio format using a diagram library loaded at
 * run time from a jar in the application's lib directory. getConverterJarUrl picks the jar, and a
 * fresh CustomClassLoader loads the library's License and Diagram classes from it. applyLicense
 * registers the bundled license, and reflection then builds a Diagram from the input bytes and
 * saves it into a byte buffer. All of this runs inside AccessController.doPrivileged, and any
 * failure there reaches the caller as an InformException with code 004.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

public class VisioOldFormatsConverter {

    /**
     * Classpath resource read by applyLicense; if it is absent or fails to apply, the result is
     * error 001.
     */
    private static final String SYSTEM_LICENSE_RESOURCE = 
            "/resources/license/Aspose.Diagram.Java.lic";

    /**
     * Optional progress sink; when null, conversion only logs.
     */
    private final ServerSideHost stateHost;

    /**
     * Each constant carries the int passed as the second argument of the library's save method.
     */
    public enum SaveFormat {

        VSDX(15),
        VSSX(17);

        private final int formatIdx;

        SaveFormat(int formatIdx) {
            this.formatIdx = formatIdx;
        }

        public int formatIdx() {
            return formatIdx;
        }

    }

    /**
     * Loader for the converter jar that rejects class names containing ".net.", so its classes
     * cannot resolve networking types other than URL and URI.
     */
    public static class CustomClassLoader extends URLClassLoader {

        private final Set<String> netLibsWhiteList = 
                new HashSet<>(Arrays.asList(
                    "java.net.URL",
                    "java.net.URI"
                ));

        public CustomClassLoader(URL[] urls) {
            super(urls);
        }

        // Refuses to load networking classes, except the whitelisted ones.
        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // The match ignores case and can occur anywhere in the name: "java.net.Socket" fails
            // with error 003, while "java.net.URL" passes the whitelist and goes to normal
            // parent-first loading.
            if (name.toLowerCase().contains(".net.")
                    && !netLibsWhiteList.contains(name)) {
                throw new ClassNotFoundException(
                        "Ошибка конвертации VSD. Код ошибки: 003 (" + name
                        + ")");
            }
            return super.loadClass(name);
        }

    }

    public VisioOldFormatsConverter(ServerSideHost requestState) {
        this.stateHost = requestState;
    }

    /**
     * The input array is only read. A failure to find the jar propagates as thrown, before any
     * privileged work starts.
     */
    public byte[] convertOldVisioFormatToNew(
            byte[] content,
            SaveFormat format
    ) throws Exception {
        if (stateHost != null) {
            stateHost.putRequestStateCaption(
                    "Выполняется конвертация VSD-файла");
            stateHost.putRequestStateText(
                    "Статус: анализ VSD-файла");
        }
        Core.logger.info("Выполняется конвертация VSD-файла");
        URL converterJarUrl = getConverterJarUrl();
        PrivilegedAction<byte[]> action = () -> {
            // A new loader on each call, closed after the output bytes are copied, so the jar
            // handle does not outlive one conversion.
            try (
                URLClassLoader classLoader = 
                        new CustomClassLoader(new URL[]{converterJarUrl})
            ) {
                Class<?> licenseClass = 
                        classLoader.loadClass("com.aspose.diagram.License");
                Class<?> diagramClass = 
                        classLoader.loadClass("com.aspose.diagram.Diagram");
                // The license must be applied before the Diagram is constructed; a false result
                // stops with error 002.
                boolean isLicenseSet = applyLicense(licenseClass);
                if (!isLicenseSet) {
                    throw new InformException(
                            "Ошибка конвертации VSD. Код ошибки: 002");
                }
                Object diagram;
                try (InputStream is = new ByteArrayInputStream(content)) {
                    diagram = diagramClass
                            .getConstructor(InputStream.class)
                            .newInstance(is);
                }
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    diagramClass
                            .getMethod("save", OutputStream.class, int.class)
                            .invoke(diagram, os, format.formatIdx());
                    return os.toByteArray();
                }
            } catch (Exception ex) {
                throw new InformException(
                        "Ошибка конвертации VSD. Код ошибки: 004", ex);
            }
        };
        return AccessController.doPrivileged(action);
    }

    /**
     * Lists Ini.RootPath/lib and picks, among regular files named "aspose-diagram-*", the greatest
     * path in File's lexicographic order, e.g. "aspose-diagram-b.jar" over "aspose-diagram-a.jar".
     * Throws FileNotFoundException if none match.
     */
    private static URL getConverterJarUrl() throws Exception {
        File libDirectory = new File(Ini.RootPath, "lib");
        File[] jarDirectoryFiles = libDirectory.listFiles();
        assert jarDirectoryFiles != null;
        File jarLib = Stream
                .of(jarDirectoryFiles)
                .filter(
                        file -> (file.isFile() && file.getName()
                                .startsWith("aspose-diagram-"))
                )
                .max(Comparator.naturalOrder())
                .orElseThrow(
                        () -> new FileNotFoundException(
                                "Не удалось найти jar файл")
                );
        return jarLib.toURI().toURL();
    }

    private static boolean applyLicense(
            Class<?> licenseClass
    ) {
        try (
            InputStream is = VisioOldFormatsConverter.class
                .getResourceAsStream(SYSTEM_LICENSE_RESOURCE)
        ) {
            Object license = licenseClass
                    .getDeclaredConstructor()
                    .newInstance();
            licenseClass
                    .getMethod("setLicense", InputStream.class)
                    .invoke(license, is);
            // Invoked with a null target, so isLicenseSet runs as a static method of the License
            // class.
            return (Boolean) licenseClass
                    .getMethod("isLicenseSet")
                    .invoke(null);
        } catch (Exception e) {
            // The underlying cause is dropped here.
            throw new InformException(
                    "Ошибка конвертации VSD. Код ошибки: 001");
        }
    }

}
