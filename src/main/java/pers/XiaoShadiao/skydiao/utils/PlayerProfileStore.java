/*
 * Tracks which signed-in player and which profile the caller is working with, and maps that pair
 * to a JSON file path under a per-feature folder. ensureIdentity compares the current user's
 * profile UUID with the cached one and clears the profile ID when the player changes, so callers
 * run it before setProfileId and currentFile. parseProfileId pulls a UUID out of item lore text,
 * and setProfileId stores it lower-cased. Any missing part of the path falls back to a fixed
 * placeholder folder or file name.
 */
package pers.XiaoShadiao.skydiao.utils;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pers.XiaoShadiao.skydiao.config.ConfigManager;

public final class PlayerProfileStore {
    public static final String UNKNOWN_PLAYER = "unknown-player";
    public static final String UNKNOWN_PROFILE = "unknown";

    /**
     * Case-insensitive, so the label and the hex digits may be in either case; group 1 is the bare
     * 8-4-4-4-12 UUID.
     */
    private static final Pattern PROFILE_ID_PATTERN = Pattern.compile(
            "(?i)Profile ID:\\s*([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})"
    );

    private final String folderName;
    private Path directory;
    private String playerId;
    private String profileId;

    public PlayerProfileStore(String folderName) {
        this.folderName = folderName;
    }

    public static String parseProfileId(String loreText) {
        if (loreText == null || loreText.isEmpty()) {
            return null;
        }

        Matcher matcher = PROFILE_ID_PATTERN.matcher(loreText);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Returns true only when the player differs, including a change to or from null; the profile
     * ID is cleared so the new player never writes into the previous player's profile file.
     */
    public boolean ensureIdentity() {
        var newPlayerId = currentPlayerId();
        if (Objects.equals(playerId, newPlayerId)) {
            return false;
        }

        playerId = newPlayerId;
        profileId = null;
        return true;
    }

    public boolean setProfileId(String rawProfileId) {
        if (rawProfileId == null || rawProfileId.isBlank()) {
            return false;
        }

        // Locale.ROOT keeps lower-casing independent of the system locale; re-sending the stored
        // ID returns false.
        String normalized = rawProfileId.toLowerCase(Locale.ROOT);
        if (normalized.equals(profileId)) {
            return false;
        }

        profileId = normalized;
        return true;
    }

    public boolean isUnknownProfile() {
        // Both an unset ID and the literal placeholder count as unknown.
        return profileId == null || UNKNOWN_PROFILE.equals(profileId);
    }

    public String playerId() {
        return playerId;
    }

    public String profileId() {
        return profileId;
    }

    public Path directory() {
        // Resolved on first use and cached for the life of this object.
        if (directory == null) {
            directory = ConfigManager.getCustomConfigFileName(folderName).toPath();
        }
        return directory;
    }

    public Path currentFile() {
        // Example: player null and profile "abc" give <dir>/unknown-player/abc.json.
        String player = playerId == null || playerId.isBlank() ? UNKNOWN_PLAYER : playerId;
        String profile = profileId == null || profileId.isBlank() ? UNKNOWN_PROFILE : profileId;
        return directory().resolve(player).resolve(profile + ".json");
    }

    private static String currentPlayerId() {
        // Null when no user is signed in, which ensureIdentity treats as a distinct identity.
        return ToolList.mc.getUser() == null
                ? null
                : ToolList.mc.getUser().getProfileId().toString();
    }
}
