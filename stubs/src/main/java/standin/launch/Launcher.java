// The stand-in launcher: does Fabric Loader's part for the mods on the class path (their mixins through the real
// Mixin, then their entrypoints), then runs the stand-in game client on player input, one action a line.
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
	/** Made once per JVM; each run's fresh class loader uses it again. */
	private static IMixinTransformer transformer;

	public static void main(String[] args) throws Exception {
		run(new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
	}

	/**
	 * Runs a fresh client on the given input, printing to out, until the input ends.
	 */
	public static synchronized void run(Reader input, PrintStream out) throws Exception {
		PrintStream stdout = System.out;
		System.setOut(out);
		try {
			List<JsonObject> mods = new ArrayList<>();
			for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					mods.add(JsonParser.parseReader(reader).getAsJsonObject());
				}
			}
			if (transformer == null) {
				transformer = StandInMixinService.boot(strings(mods, null, "mixins"));
			}
			ClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader(), transformer);
			StandInMixinService.gameLoader = loader;
			for (String entrypoint : strings(mods, "entrypoints", "main")) {
				loader.loadClass("net.fabricmc.api.ModInitializer").getMethod("onInitialize").invoke(loader.loadClass(entrypoint).getConstructor().newInstance());
			}
			for (String entrypoint : strings(mods, "entrypoints", "client")) {
				loader.loadClass("net.fabricmc.api.ClientModInitializer").getMethod("onInitializeClient").invoke(loader.loadClass(entrypoint).getConstructor().newInstance());
			}
			loader.loadClass("net.minecraft.client.main.Main").getMethod("run", BufferedReader.class).invoke(null, new BufferedReader(input));
		} finally {
			System.out.flush();
			System.setOut(stdout);
		}
	}

	private static List<String> strings(List<JsonObject> mods, String group, String key) {
		List<String> values = new ArrayList<>();
		for (JsonObject mod : mods) {
			JsonObject object = group == null ? mod : mod.getAsJsonObject(group);
			if (object != null && object.has(key)) {
				for (JsonElement element : object.getAsJsonArray(key)) {
					values.add(element.getAsString());
				}
			}
		}
		return values;
	}
}
