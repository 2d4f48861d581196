/*
 * Base for a recording's output files. The constructor creates the directory when needed and only
 * logs a warning on failure, derives the frames directory through AppUtils and takes the shared
 * ImageCodec. encode writes a frame's bytes into the frames directory under the given index, and
 * subclasses list the resulting files.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.List;

abstract class RecordingOutput {
    protected final File directory;
    protected final File framesDirectory;
    private final ImageCodec encoder;

    RecordingOutput(File directory) {
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.logWarning(
                    new RuntimeException("Unable to create recording directory. This recording " +
                            "won't be able to be converted into a GIF")
            );
        }

        this.directory = directory;
        framesDirectory = AppUtils.getFramesDirectory(directory);
        encoder = DependencyManager.getInstance().getImageCodec();
    }

    void encode(Frame frame, int index) {
        encoder.writeBytes(frame.getData(), framesDirectory.getAbsolutePath(), index);
    }

    abstract List<File> getFiles();
}
