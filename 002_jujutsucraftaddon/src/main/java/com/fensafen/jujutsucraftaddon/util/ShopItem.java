/*
 * Immutable shop entry made of an id, a display name, a description, a cost in points and a
 * category.
 */
package com.fensafen.jujutsucraftaddon.util;

/**
 * Data-driven shop item definition.
 */
public record ShopItem(
    String id,
    String name,
    String description,
    int cost,
    ShopItem.ShopCategory category
) {
    public enum ShopCategory {
        CONSUMABLES,
        SCROLLS,
        PROGRESSION,
        EQUIPMENT,
        SPECIAL
    }
}
