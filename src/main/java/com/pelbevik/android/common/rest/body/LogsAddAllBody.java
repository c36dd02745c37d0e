/*
 * Request body pairing a source name with the plain string values taken from a list of log
 * entries.
 */
package com.pelbevik.android.common.rest.body;

import com.pelbevik.android.common.log.LogValue;

import java.util.ArrayList;
import java.util.List;

public class LogsAddAllBody {

    String source;

    List<String> logs;

    public LogsAddAllBody(String _source, List<LogValue> _value) {

        source = _source;

        logs = new ArrayList<>();

        // Copies each entry's value in list order; an empty list gives an empty logs list.
        for (LogValue log : _value) {
            logs.add(log.value);
        }
    }
}
