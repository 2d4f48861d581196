package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * Frames on disk of which only the latest maxSize are kept. Frames are numbered in the order they
 * were added, so size is the number of frames ever added and the next frame's number.
 */
class LatestFrames extends FrameDirectory {
    int size;
    int maxSize;

    LatestFrames(File directory, int maxSize) {
        super(directory);
        this.maxSize = maxSize;
    }

    /**
     * Reads back the frames found in the directory, taking all of them as the kept frames.
     */
    static LatestFrames fromDirectory(File directory) {
        LatestFrames frames = new LatestFrames(directory, 0);
        List<File> files = frames.listFrames();
        frames.maxSize = files.size();
        if (!files.isEmpty()) {
            frames.size = Integer.parseInt(files.get(files.size() - 1).getName()) + 1;
        }
        return frames;
    }

    /**
     * Writes the frame as the newest one and deletes the frame that falls out of the latest
     * maxSize.
     */
    void add(Frame frame) {
        encode(frame, size);
        size += 1;
        deleteFrame(size - maxSize - 1);
    }

    @Override
    List<File> getFiles() {
        return getFiles(size - maxSize, size);
    }

    private List<File> listFrames() {
        return super.getFiles();
    }
}
