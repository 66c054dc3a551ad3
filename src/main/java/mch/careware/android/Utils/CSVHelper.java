package mch.careware.android.Utils;

import java.util.List;
import java.util.UUID;

/**
 * Comma separated lists for SQL IN (...) clauses and log lines. Ids are quoted, since they are
 * stored as text; numbers are not. An empty or null input gives "".
 */
public final class CSVHelper {

    public static String CreateCSV(List<UUID> ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (UUID id : ids) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append('\'').append(id).append('\'');
            }
        }
        return sb.toString();
    }

    public static String CreateCSV(int[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }
}
