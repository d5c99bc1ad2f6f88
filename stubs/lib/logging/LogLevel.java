package logging;

/** Stand-in for the push SDK's log levels (OneSignal's LogLevel); see push.PushClient. */
public enum LogLevel {
    WARN, INFO, VERBOSE
}
