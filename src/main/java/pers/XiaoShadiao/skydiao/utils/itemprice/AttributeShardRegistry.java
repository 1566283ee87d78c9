/*
 * Looks up an attribute shard's internal id from a display name by scanning the item repository's
 * SHARD_ items and comparing normalised names. Both sides pass through normalize, so colour codes,
 * letter case and the word "Shard" do not affect the match.
 */
package pers.XiaoShadiao.skydiao.utils.itemprice;

import java.util.Locale;

import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

/** Attribute shards by display name, from the item repository's SHARD_* items. */
public final class AttributeShardRegistry {
    private AttributeShardRegistry() {
    }

    /** The bazaar id of the shard, matched case-insensitively with or without a trailing " Shard"; null when unknown. */
    public static String getBazaarNameByDisplayName(String displayName) {
        if (displayName == null || displayName.isBlank()) {
            return null;
        }
        String key = normalize(displayName);
        // A linear scan of all items on every call; the first SHARD_ item with an equal normalised
        // name is returned.
        for (NeuItemRepository.NeuItem item : NeuItemRepository.INSTANCE.items()) {
            if (item.internalName().startsWith("SHARD_") && normalize(item.cleanName()).equals(key)) {
                return item.internalName();
            }
        }
        return null;
    }

    private static String normalize(String name) {
        // Example: "§6Lapis Zombie Shard" becomes "lapis zombie shard" and then "lapis zombie".
        String key = ToolList.getInstance().deleteColorCode(name).trim().toLowerCase(Locale.ROOT);
        return key.endsWith(" shard") ? key.substring(0, key.length() - " shard".length()).trim() : key;
    }
}
