package qapm;

/** Sends the slow-function monitor's messages to Flutter; set through SlowFunctionMonitor.setFlutterHandler. */
public interface SendMessageToFlutterHandler {
}
