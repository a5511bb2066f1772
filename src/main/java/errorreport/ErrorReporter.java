package errorreport;

import com.alletia.common.log.TLog;
import com.alletia.meemo.utils.report.ReportUtil;

import java.util.HashMap;
import java.util.Map;

/** Reports a caught exception: a log line and an "ei" error_report event. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String tag, Throwable t) {
        TLog.e(tag, "caught: " + t, t);
        Map<String, String> params = new HashMap<>();
        params.put("name", "error_report");
        params.put("extra", tag);
        params.put("desc", ReportUtil.toReportExceptionStr(t));
        ReportUtil.reportEvent("ei", params);
    }
}
