package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A directory on disk containing frames, each file named by its frame number.
 */
class FrameDirectory extends RecordingOutput {
	public FrameDirectory(File directory) {
		super(directory);
	}

	public static FrameDirectory forDirectory(File directory) {
		return new FrameDirectory(directory);
	}

	@Override
	List<File> getFiles() {
		// listFiles returns null when the path is not a readable directory; an empty list is
		// returned then.
		// The overlaid copy of the last frame, "-1", lies beside the frames but is not one of them.
		File[] files = this.framesDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.getName().startsWith("-");
			}
		});
		if (files == null) {
			Logger.warn("Could not get frames from invalid directory: %s", this.framesDirectory.toString());
			return new ArrayList<File>();
		}
		Arrays.sort(files,
				new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						return compareFrameFiles(a, b);
					}

					public int compareFrameFiles(File frame1, File frame2) {
						// Every file name must be a plain integer, or parseInt throws during the
						// sort.
						return parseFrameNumber(frame1) - parseFrameNumber(frame2);
					}

					private int parseFrameNumber(File frame) {
						return Integer.parseInt(frame.getName());
					}
				});
		return Arrays.asList(files);
	}

	/**
	 * Deletes the frames step/2, step/2 + step, step/2 + 2 * step, ... up to n.
	 * @param n the current frame number; excluded if it is a multiple of step
	 * @param step the step size (if 4, first delete element 2, then 6 etc)
	 * @return number of evicted frames
	 */
	public int deleteFrames(int n, int step) {
		int evictions = 0;
		// When n is a multiple of step, n is lowered by one so frame n itself is kept.
		if (n % step == 0) {
			n -= 1;
		}
		// For n=10, step=4: n=9 and frames 2 and 6 are deleted.
		for (int i = step / 2; i <= n; i += step) {
			final File f = new File(this.framesDirectory,
				String.format(Locale.ENGLISH, "%d", i));
			// Frames already gone are not counted, so the result is the actual number removed.
			if (f.delete()) {
				evictions += 1;
			}
		}
		return evictions;
	}

	/**
	 * The frames from index from up to, but not including, index to that exist on disk, in order.
	 */
	List<File> getFiles(int from, int to) {
		List<File> files = new ArrayList<File>();
		for (int i = Math.max(from, 0); i < to; i++) {
			final File f = getFrameFile(i);
			if (f.exists()) {
				files.add(f);
			}
		}
		return files;
	}

	boolean deleteFrame(int index) {
		return getFrameFile(index).delete();
	}

	File getFrameFile(int index) {
		return new File(this.framesDirectory, String.format(Locale.ENGLISH, "%d", index));
	}
}
