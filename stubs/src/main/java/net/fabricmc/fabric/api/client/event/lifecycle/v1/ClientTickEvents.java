// Stand-in for Fabric API's client tick event: the stand-in game fires it at the end of each tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

	public interface EndTick {
		void onEndClientTick(Minecraft client);
	}

	public static final class Event<T> {
		// A listener registered while the event fires runs from the next tick on.
		public final List<T> listeners = new CopyOnWriteArrayList<>();

		public void register(T listener) {
			this.listeners.add(listener);
		}
	}
}
