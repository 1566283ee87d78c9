/*
 * Hooks the mod into REI. It adds the wiki category and a display generator for it. When REI asks
 * for the usages of an entry, the generator turns an item stack into a single wiki display, but
 * only if the repository holds an entry for the stack's SkyBlock id.
 */
package pers.XiaoShadiao.skydiao.compat.rei;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.display.DynamicDisplayGenerator;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.world.item.ItemStack;

import pers.XiaoShadiao.skydiao.utils.ToolList;
import pers.XiaoShadiao.skydiao.utils.neu.NeuItemRepository;

/**
 * REI 入口 (rei_client): 注册 Wiki 分类, 并为仓库中有记录的 SkyBlock 物品生成 Wiki 显示.
 */
public class SkydiaoREIPlugin implements REIClientPlugin {

    @Override
    public void registerCategories(CategoryRegistry registry) {
        registry.add(new WikiCategory());
    }

    @Override
    public void registerDisplays(DisplayRegistry registry) {
        // The generator is keyed by WikiDisplay.CATEGORY_ID, the same id every WikiDisplay
        // reports, so its displays land in the category registered above.
        registry.registerDisplayGenerator(CategoryIdentifier.<WikiDisplay>of(WikiDisplay.CATEGORY_ID), new DynamicDisplayGenerator<>() {
            @Override
            public Optional<List<WikiDisplay>> getUsageFor(EntryStack<?> entry) {
                // Entries that are not item stacks, and empty stacks, yield no wiki display.
                if (!(entry.getValue() instanceof ItemStack stack) || stack.isEmpty()) {
                    return Optional.empty();
                }
                String id = ToolList.getInstance().tryGetSkyblockItemId(stack);
                // When find gives an empty Optional, the result is empty and REI shows nothing for
                // this entry under the category.
                return NeuItemRepository.INSTANCE.find(id).map(item -> List.of(new WikiDisplay(stack, item)));
            }
        });
    }
}
