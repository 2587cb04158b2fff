/*
 * Registers the common-side entry point, which only writes a startup message to the logger shared
 * under the mod's identifier.
 */
package io.github.vellenor.chromiumbrowser;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromiumBrowser implements ModInitializer {
	public static final String MOD_ID = "chromium-browser";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// Точка входа мода.
		LOGGER.info("Hello Fabric world!");
	}
}
