/*
 * Extracts the provider jar named by the core jar's adapter index into a fresh temporary directory
 * and checks it against the indexed SHA-256. It then loads the jar's factory class in a child
 * class loader whose parent is this class's loader. load and close share the directory and child
 * fields, so only one provider can be live at a time: close must run before the next load. For
 * release 1.8.9 the child also defines official legacy module classes from OfficialModuleCode
 * instead of asking its parent for them.
 */
package neutron.core.adapter.loader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import neutron.boot.OfficialModuleCode;
import neutron.core.module.config.ConfigPaths;
import neutron.spi.AdapterFactory;

/** Reads the fixed index and loads the colocated provider beneath the stable core parent. */
public final class ProviderLoader implements Closeable {
  private final Path bundle;
  private final Path tempRoot;
  private Path directory;
  private URLClassLoader child;

  public ProviderLoader() throws IOException {
    this(coreArtifact(), Paths.get(System.getProperty("java.io.tmpdir")));
  }

  ProviderLoader(Path bundle, Path tempRoot) {
    this.bundle = bundle;
    this.tempRoot = tempRoot;
  }

  /**
   * Only works when this class was loaded from a plain file, because the index and the provider
   * jar are read from that same jar.
   */
  private static Path coreArtifact() throws IOException {
    CodeSource source = ProviderLoader.class.getProtectionDomain().getCodeSource();
    if (source == null || !"file".equals(source.getLocation().getProtocol())) {
      throw new IOException("Cannot locate the running core jar");
    }
    try {
      return Paths.get(source.getLocation().toURI());
    } catch (URISyntaxException e) {
      throw new IOException("Invalid core jar location", e);
    }
  }

  public AdapterFactory load(String releaseId, String namespace) throws Exception {
    return load(releaseId);
  }

  public synchronized AdapterFactory load(String releaseId) throws Exception {
    // A non-null directory means an earlier load succeeded and has not been closed yet. Failed
    // loads clear it themselves.
    if (directory != null) {
      throw new IllegalStateException("Previous provider must finish closing before loading another");
    }
    try {
      AdapterIndex.Entry entry;
      try (JarFile core = new JarFile(bundle.toFile())) {
        try (InputStream index = resource(core, AdapterIndex.PATH)) {
          entry = AdapterIndex.select(index, releaseId);
        }
        // The directory is stored in the field before copying, so the close in the catch block can
        // delete a partly written file.
        directory = Files.createTempDirectory(tempRoot, "neutron-adapter-");
        MessageDigest digest = sha256();
        // The bytes are hashed while they are copied, so the jar is only read once; on a mismatch
        // the written file is removed by the failure cleanup.
        try (DigestInputStream bytes = new DigestInputStream(resource(core, entry.path), digest)) {
          Files.copy(bytes, providerFile());
        }
        // isEqual compares every byte rather than stopping at the first difference.
        if (!MessageDigest.isEqual(entry.sha256, digest.digest())) {
          throw new IOException("SHA-256 mismatch for " + entry.path);
        }
      }
      try (JarFile provider = new JarFile(providerFile().toFile())) {
        Manifest manifest = provider.getManifest();
        // A Class-Path attribute or an INDEX.LIST entry could make URLClassLoader reach jars other
        // than this one, so both are refused.
        if ((manifest != null
                && manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH) != null)
            || provider.getEntry("META-INF/INDEX.LIST") != null) {
          throw new IOException("Provider must be self-contained: " + entry.path);
        }
      }
      URL[] provider = {providerFile().toUri().toURL()};
      ClassLoader parent = ProviderLoader.class.getClassLoader();
      if ("1.8.9".equals(releaseId)) {
        Path installed = ConfigPaths.defaultRoot().resolve("modules").resolve("official");
        child =
            new ModuleProviderLoader(
                provider,
                parent,
                new OfficialModuleCode(bundle, installed, "META-INF/neutron/legacy-official-code.tsv"));
      } else {
        child = new URLClassLoader(provider, parent);
      }
      // initialize is false, so no static initializer runs until the class has passed the
      // ownership and type checks below.
      Class<?> type = Class.forName(entry.factory, false, child);
      // The class must be defined by the child itself. A factory name that resolves through the
      // parent is refused.
      if (type.getClassLoader() != child || !AdapterFactory.class.isAssignableFrom(type)) {
        throw new IOException("Expected a provider-owned AdapterFactory: " + entry.factory);
      }
      AdapterFactory factory =
          type.asSubclass(AdapterFactory.class).getConstructor().newInstance();
      int revision = factory.spiVersion();
      if (revision != 1) {
        throw new IOException(
            entry.factory + " reports SPI " + revision + ", expected " + 1);
      }
      return factory;
    } catch (Exception | Error failure) {
      try {
        close();
      } catch (Exception cleanup) {
        failure.addSuppressed(cleanup);
      }
      throw failure;
    }
  }

  /** Adds official legacy modules as one provider-owned definition-time boundary. */
  private static final class ModuleProviderLoader extends URLClassLoader {
    private final OfficialModuleCode modules;

    ModuleProviderLoader(URL[] urls, ClassLoader parent, OfficialModuleCode modules) {
      super(urls, parent);
      this.modules = modules;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (!modules.owns(name)) {
        return super.loadClass(name, resolve);
      }
      // Holding the per-name lock and checking findLoadedClass first means a class is never
      // defined twice, which defineClass would reject.
      synchronized (getClassLoadingLock(name)) {
        Class<?> type = findLoadedClass(name);
        if (type == null) {
          try {
            byte[] bytes = modules.classBytes(name);
            type = defineClass(name, bytes, 0, bytes.length, modules.source(name));
          } catch (IOException failure) {
            throw new ClassNotFoundException("Cannot load official legacy module binding " + name, failure);
          }
        }
        if (resolve) {
          resolveClass(type);
        }
        return type;
      }
    }

    @Override
    public URL getResource(String path) {
      // Resource paths that stand for an owned class resolve to that class's own resource, so
      // resource lookups agree with the bytes that were defined.
      String name = modules.resourceClass(path);
      return name == null ? super.getResource(path) : modules.classResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String path) throws IOException {
      String name = modules.resourceClass(path);
      if (name == null) {
        return super.getResources(path);
      }
      URL resource = modules.classResource(name);
      return Collections.enumeration(
          resource == null ? Collections.<URL>emptyList() : Collections.singletonList(resource));
    }

    @Override
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        // The module code is closed even when closing the jar handles fails.
        modules.close();
      }
    }
  }

  private static InputStream resource(JarFile jar, String path) throws IOException {
    JarEntry entry = jar.getJarEntry(path);
    // A directory entry with the same name counts as missing.
    if (entry == null || entry.isDirectory()) {
      throw new IOException("Missing core jar entry " + path);
    }
    return jar.getInputStream(entry);
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }

  private Path providerFile() {
    return directory.resolve("provider.jar");
  }

  /**
   * Can be called more than once. Clearing the fields lets a later load run again.
   */
  @Override
  public synchronized void close() throws IOException {
    if (child != null) {
      // Closing the loader first releases its handle on provider.jar before the file is deleted.
      child.close();
      child = null;
    }
    if (directory != null) {
      // The file has to go first, because deleteIfExists fails on a directory that is not empty.
      Files.deleteIfExists(providerFile());
      Files.deleteIfExists(directory);
      directory = null;
    }
  }
}
