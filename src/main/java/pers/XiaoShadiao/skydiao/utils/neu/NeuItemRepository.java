package pers.XiaoShadiao.skydiao.utils.neu;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

// TODO(issue): skeleton
public final class NeuItemRepository {
    public static final NeuItemRepository INSTANCE = new NeuItemRepository();

    /** cleanName: the display name without colour codes; wikiUrl: null when the item has no wiki page. */
    public record NeuItem(String internalName, String cleanName, @Nullable String wikiUrl) {
    }

    private NeuItemRepository() {
    }

    public void refreshAsync(boolean force) {
    }

    public void ensureLoaded() {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Every loaded item. */
    public Collection<NeuItem> items() {
        return List.of();
    }

    public Optional<NeuItem> find(String internalName) {
        return Optional.empty();
    }

    public Optional<String> findInternalNameByDisplayName(String displayName) {
        return Optional.empty();
    }

    public ItemStack createDisplayStack(NeuItem item) {
        return ItemStack.EMPTY;
    }

    public ItemStack createItemStack(String internalName) {
        return new ItemStack(Items.BARRIER);
    }
}
