// Stand-in for Forge: RegisterShadersEvent, on the mod bus: handlers register their shaders, each with a callback run once it is loaded.
package net.minecraftforge.client.event;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Forge keeps the shaders as DataFixerUpper Pairs; the stand-in keeps them as map entries (DFU is not among the stand-ins). */
public class RegisterShadersEvent extends Event implements IModBusEvent {
	private final ResourceProvider resourceProvider;
	private final List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaderList;

	public RegisterShadersEvent(ResourceProvider resourceProvider, List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaderList) {
		this.resourceProvider = resourceProvider;
		this.shaderList = shaderList;
	}

	/** Where the shaders' files are read from. */
	public ResourceProvider getResourceProvider() {
		return resourceProvider;
	}

	public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
		shaderList.add(new AbstractMap.SimpleImmutableEntry<>(shaderInstance, onLoaded));
	}
}
