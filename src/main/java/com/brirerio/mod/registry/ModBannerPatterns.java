/*
 * Builds one banner-pattern ResourceKey for each OrderStyle except NONE, at class initialization,
 * with the path "order_emblem_" plus the style's serialized name. key looks up that map and throws
 * for NONE.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.npc.organization.OrderStyle;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BannerPattern;

public final class ModBannerPatterns {

	private static final Map<OrderStyle, ResourceKey<BannerPattern>> KEYS = new EnumMap<>(OrderStyle.class);

	static {
		for (OrderStyle style : OrderStyle.values()) {
			if (style == OrderStyle.NONE) {
				continue;
			}
			String path = "order_emblem_" + style.getSerializedName();
			ResourceKey<BannerPattern> key = ResourceKey.create(Registries.BANNER_PATTERN, BrireRioCore.id(path));
			KEYS.put(style, key);
		}
	}

	private ModBannerPatterns() {
	}

	public static ResourceKey<BannerPattern> key(OrderStyle style) {
		ResourceKey<BannerPattern> key = KEYS.get(style);
		if (key == null) {
			throw new IllegalArgumentException("No order banner pattern for " + style);
		}
		return key;
	}

	/**
	 * Only logs, but calling it loads the class, which runs the static block that fills KEYS.
	 */
	public static void register() {
		BrireRioCore.LOGGER.info("Registering order banner patterns for Medieval Machinery");
	}
}
