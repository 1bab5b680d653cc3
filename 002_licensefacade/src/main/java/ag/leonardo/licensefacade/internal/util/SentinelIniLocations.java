package ag.leonardo.licensefacade.internal.util;

import java.nio.file.Path;
import java.util.List;

/**
 * The Windows folders where the licensing runtime reads its ini files.
 *
 * @param userDir     the per-user folder, preferred and the write target.
 * @param workingDir  the application's working directory.
 */
public record SentinelIniLocations(Path userDir, Path workingDir) {

    /**
     * Takes the folders from the environment: {@code %LOCALAPPDATA%\SafeNet Sentinel\Sentinel LDK},
     * {@code %LOCALAPPDATA%} defaulting to {@code AppData\Local} in the user's home, and the
     * working directory.
     */
    public static SentinelIniLocations fromEnvironment() {
        final String localAppData = System.getenv("LOCALAPPDATA");
        // Without LOCALAPPDATA, as off Windows, the usual Windows layout under user.home is
        // assumed.
        final Path base = localAppData != null
            ? Path.of(localAppData)
            : Path.of(System.getProperty("user.home"), "AppData", "Local");
        // The folders are only computed here, and nothing checks that they exist.
        return new SentinelIniLocations(
            base.resolve("SafeNet Sentinel").resolve("Sentinel LDK"),
            Path.of(System.getProperty("user.dir")));
    }

    /** The folders searched for ini files, the preferred one first. */
    public List<Path> searchDirs() {
        // The order matters: the user folder is searched first and wins over the working
        // directory.
        return List.of(userDir, workingDir);
    }

    /** The file of that name in the preferred folder. */
    public Path preferredFile(final String fileName) {
        // Always points into the user folder, whether or not a file of that name exists there.
        return userDir.resolve(fileName);
    }
}
