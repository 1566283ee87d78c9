package pers.XiaoShadiao.skydiao.utils.storage;

import org.jetbrains.annotations.Nullable;

// TODO(issue): skeleton
public final class ContainerStorageCache {
    public static final ContainerStorageCache INSTANCE = new ContainerStorageCache();

    /** A storage page: ender chest page N or backpack N. */
    public record Page(boolean enderChest, int number) {
    }

    private ContainerStorageCache() {
    }

    public static boolean isStorageOverview(String title) {
        return false;
    }

    @Nullable
    public static Page parsePage(String title) {
        return null;
    }

    public void captureCurrentScreen() {
    }

    public void flushIfDirty() {
    }

    public void setProfileId(String profileId) {
    }
}
