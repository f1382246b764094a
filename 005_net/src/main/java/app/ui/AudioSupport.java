/*
 * Asks the MMAPI Manager which content types each locator scheme supports and reduces them to one
 * string of audio subtypes grouped by scheme, such as "http:amr,wav|capture:amr". supportsAmr
 * builds this string for the capture scheme alone on its first call, caches it and searches it for
 * "amr". collectPlayerTypes rebuilds the string for its three schemes on every call and stores the
 * result in lastAudioTypes. extensionFor maps the ending of a content type to a file extension.
 */
package app.ui;

import javax.microedition.media.Manager;

public final class AudioSupport {

    /**
     * Schemes queried by collectPlayerTypes; their order here is the order of the groups in its
     * result.
     */
    private static final String[] urlSchemes = new String[]{"http", "rtsp", "capture"};
    /**
     * Holds the string returned by the most recent collectPlayerTypes call.
     */
    private static String lastAudioTypes;
    /**
     * Null until supportsAmr first runs; after that it is reused and never rebuilt.
     */
    private static String captureTypes;
    private static final String[] captureSchemes = new String[]{"capture"};

    private AudioSupport() {
    }

    public static boolean supportsAmr() {
        // The capture content types are collected once and cached
        if (captureTypes == null) {
            StringBuffer buffer = new StringBuffer();
            int count = 0;
            for (int i = 0; i < captureSchemes.length; ++i) {
                String scheme;
                String[] supported;
                String subtypes;
                // A scheme is skipped when the platform reports no types for it or when none of
                // its types passes audioSubtypesOf, so no empty "scheme:" group is written.
                if ((supported = Manager.getSupportedContentTypes(scheme = captureSchemes[i])).length <= 0 || (subtypes = AudioSupport.audioSubtypesOf(supported)).length() <= 0) continue;
                // The "|" separator goes before every group except the first.
                if (count > 0) {
                    buffer.append("|");
                }
                buffer.append(scheme).append(":");
                buffer.append(subtypes);
                ++count;
            }
            AudioSupport.captureTypes = captureTypes = buffer.toString();
        }
        int indexOf;
        // This is a plain substring test over the whole cached string, so a subtype such as
        // "amr-wb" also counts as a match.
        if ((indexOf = AudioSupport.captureTypes.indexOf("amr")) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Unlike supportsAmr, this queries the Manager again on each call; if no scheme yields a
     * matching audio subtype, the result is "".
     */
    public static String collectPlayerTypes() {
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        for (int i = 0; i < urlSchemes.length; ++i) {
            String scheme;
            String[] supported;
            String subtypes;
            if ((supported = Manager.getSupportedContentTypes(scheme = urlSchemes[i])).length <= 0 || (subtypes = AudioSupport.audioSubtypesOf(supported)).length() <= 0) continue;
            if (count > 0) {
                buffer.append("|");
            }
            buffer.append(scheme).append(":");
            buffer.append(subtypes);
            ++count;
        }
        return lastAudioTypes = buffer.toString();
    }

    /**
     * Matches only the end of the whole type: "audio/amr" gives "amr", "audio/x-wav" gives "wav",
     * and anything else, "audio/mpeg" included, gives "dat". A null argument throws
     * NullPointerException.
     */
    public static String extensionFor(String contentType) {
        String extension;
        if (contentType.endsWith("amr")) {
            extension = "amr";
        } else if (contentType.endsWith("wav")) {
            extension = "wav";
        } else {
            extension = "dat";
        }
        return extension;
    }

    // Keeps the audio subtypes that match one exact name or contain one of the partial names
    private static String audioSubtypesOf(String[] types) {
        // Exact names must equal the whole subtype, while partial names only have to appear inside
        // it, so "mpeg" and "mp3" pass through "mp", and "x-wav" passes through "wav".
        String[] exactSubtypes = new String[]{"aac", "au", "m4a"};
        String[] partialSubtypes = new String[]{"3gp", "amr", "mp", "mid", "wav"};
        int count = 0;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < types.length; ++i) {
            String type;
            int indexOf;
            // Only types that start with "audio" and contain a slash are kept; the subtype is
            // everything after the first slash, including any parameters.
            if (!(type = types[i]).startsWith("audio") || (indexOf = type.indexOf("/")) == -1) continue;
            String subtype = type.substring(indexOf + 1);
            boolean matched = false;
            for (int j = 0; j < exactSubtypes.length; ++j) {
                if (!subtype.equals(exactSubtypes[j])) continue;
                matched = true;
                break;
            }
            if (!matched) {
                for (int k = 0; k < partialSubtypes.length; ++k) {
                    if (subtype.indexOf(partialSubtypes[k]) == -1) continue;
                    matched = true;
                    break;
                }
            }
            if (!matched) continue;
            // The result is a comma-separated list in input order, and duplicates reported by the
            // platform are kept.
            if (count > 0) {
                buffer.append(",");
            }
            buffer.append(subtype);
            ++count;
        }
        return buffer.toString();
    }
}
