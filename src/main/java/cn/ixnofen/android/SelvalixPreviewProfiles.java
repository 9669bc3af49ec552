/*
 * Picks encoded preview stream profiles for a set of targets from a Pipeline. read lists each
 * target's sensor profiles and keeps H264, H265 or HEVC video profiles with positive size and fps,
 * one per distinct encoding. choose either takes the lightest choice per target, or, when any
 * target is a COLOR_SIDE_ channel, groups choices by encoding and returns the group that covers
 * the most targets. lighter ranks choices on both paths.
 */
package cn.ixnofen.android;

import com.selvalix.obsensor.Pipeline;
import com.selvalix.obsensor.StreamProfile;
import com.selvalix.obsensor.StreamProfileList;
import com.selvalix.obsensor.VideoStreamProfile;
import com.selvalix.obsensor.types.Format;
import com.selvalix.obsensor.types.SensorType;
import com.selvalix.obsensor.types.StreamType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SelvalixPreviewProfiles {
    private SelvalixPreviewProfiles() {
    }

    /**
     * The result can be empty, or shorter than targets, when some target has no compatible
     * profile; in the side-camera case every returned choice shares one encoding.
     */
    static List<Choice> choose(Pipeline pipeline, List<EgoUsbConnection.PreviewTarget> targets) {
        boolean sideCamera = targets.stream()
            .anyMatch(target -> target.channel().startsWith("COLOR_SIDE_"));
        List<Choice> fallback = new ArrayList<>();
        // With side cameras, group the choices by encoding so all targets can share one.
        Map<Encoding, List<Choice>> aligned = new LinkedHashMap<>();
        for (EgoUsbConnection.PreviewTarget target : targets) {
            Map<Encoding, Choice> compatible = read(pipeline, target);
            if (sideCamera) {
                for (Map.Entry<Encoding, Choice> item : compatible.entrySet()) {
                    // read keys by encoding, so each target adds at most one entry per group, and
                    // a group's size is the number of targets that support that encoding.
                    aligned.computeIfAbsent(item.getKey(), ignored -> new ArrayList<>()).add(item.getValue());
                }
                continue;
            }
            Choice best = null;
            for (Choice candidate : compatible.values()) {
                if (best == null || lighter(candidate, best)) {
                    best = candidate;
                }
            }
            if (best != null) {
                fallback.add(best);
            }
        }
        List<Choice> result = fallback;
        for (List<Choice> candidateSet : aligned.values()) {
            // With side cameras, fallback stays empty, so any group beats it; groups are never
            // empty, so a size tie only compares non-empty lists through their first entries.
            if (candidateSet.size() > result.size()
                || candidateSet.size() == result.size() && lighter(candidateSet.get(0), result.get(0))) {
                result = candidateSet;
            }
        }
        return result;
    }

    private static Map<Encoding, Choice> read(Pipeline pipeline, EgoUsbConnection.PreviewTarget target) {
        Map<Encoding, Choice> compatible = new LinkedHashMap<>();
        // The channel must name a constant in both SensorType and StreamType; otherwise valueOf
        // throws outside the try and the exception leaves choose.
        SensorType sensor = SensorType.valueOf(target.channel());
        StreamType stream = StreamType.valueOf(target.channel());
        try (StreamProfileList profiles = pipeline.getStreamProfileList(sensor)) {
            if (profiles == null) {
                return compatible;
            }
            int count = profiles.getCount();
            for (int i = 0; i < count; i++) {
                try (StreamProfile profile = profiles.getProfile(i)) {
                    if (profile == null) {
                        continue;
                    }
                    Format format = profile.getFormat();
                    if (format != Format.H264 && format != Format.H265 && format != Format.HEVC) {
                        continue;
                    }
                    VideoStreamProfile video = (VideoStreamProfile) profile.as(stream);
                    int width = video.getWidth();
                    int height = video.getHeight();
                    int fps = video.getFps();
                    if (width <= 0 || height <= 0 || fps <= 0) {
                        continue;
                    }
                    // putIfAbsent keeps the lowest-index profile when several share the same size,
                    // fps and format.
                    compatible.putIfAbsent(new Encoding(width, height, fps, format),
                        new Choice(target, i, width, height, fps, format));
                } catch (RuntimeException ignored) {
                    // Skip a profile that cannot be read.
                }
            }
        } catch (RuntimeException ignored) {
        }
        // A failure while reading the list still returns whatever entries were gathered before it.
        return compatible;
    }

    // Prefers up to 30 fps, then fewer pixels, then the fps closest to 30.
    private static boolean lighter(Choice candidate, Choice best) {
        // Example: 1280x720 at 30 beats 640x480 at 60, because 60 is above 30; 640x480 at 30 beats
        // 640x480 at 15; between 60 and 90 at equal size, 60 wins.
        boolean fast = candidate.fps() > 30;
        if (fast != best.fps() > 30) {
            return !fast;
        }
        long pixels = (long) candidate.width() * candidate.height();
        long bestPixels = (long) best.width() * best.height();
        if (pixels != bestPixels) {
            return pixels < bestPixels;
        }
        return fast ? candidate.fps() < best.fps() : candidate.fps() > best.fps();
    }

    /**
     * index is the profile's position in its sensor's profile list, so the same profile can be
     * fetched again later.
     */
    record Choice(EgoUsbConnection.PreviewTarget target, int index,
                  int width, int height, int fps, Format format) {
    }

    private record Encoding(int width, int height, int fps, Format format) {
    }
}
