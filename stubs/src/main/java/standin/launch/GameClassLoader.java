// The stand-in launcher's class loader: it defines the game's, Fabric's, MCEF's and the mods' classes itself,
// each passed through Mixin's transformer, and leaves the JDK, the libraries and the launcher to its parent.
package standin.launch;

import java.io.IOException;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends ClassLoader {
	private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.asm.", "org.slf4j.", "org.lwjgl.", "com.google.gson.", "standin.launch."};

	private final IMixinTransformer transformer;

	GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
		super(parent);
		this.transformer = transformer;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		for (String prefix : PARENT_FIRST) {
			if (name.startsWith(prefix)) {
				return super.loadClass(name, resolve);
			}
		}
		synchronized (this.getClassLoadingLock(name)) {
			Class<?> loaded = this.findLoadedClass(name);
			if (loaded == null) {
				byte[] bytes;
				try {
					// Asked even without bytes, as Mixin may generate the class.
					bytes = this.transformer.transformClassBytes(name, name, StandInMixinService.classBytes(name));
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				loaded = this.defineClass(name, bytes, 0, bytes.length);
			}
			if (resolve) {
				this.resolveClass(loaded);
			}
			return loaded;
		}
	}
}
